/*
 * Holds one dictionary word with its id, language and point value, and can rewrite its display
 * text as HTML that highlights letters. realWord keeps the text given at construction while word
 * may be replaced by getColoredWord, and equality, hashing and both comparators all use realWord.
 * Because of that, a word stays the same set member and sorts the same way before and after it is
 * colored.
 */
package com.cytetor.wordfinder.model;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Word {

     private int id;
    private String word;
    private final String realWord;
    private int language;
    private int points;
    /**
     * Only the keys are used, in getColoredWord; the Integer values are never read in this class.
     */
    private Map<String, Integer> cntBlankLetter=new HashMap<String, Integer>();
    /**
     * Set once getColoredWord has run, so the font tags are added only once.
     */
    private boolean colorParsed=false;

    public Word(int id, String word, int language, int points) {
        super();
        this.word = word;
        this.realWord = word;
        this.id = id;
        this.language = language;
        this.points = points;
    }

    public String getRealWord() {
        return realWord;
    }


    public Map<String, Integer> getCntBlankLetter() {
        return cntBlankLetter;
    }

    public void setCntBlankLetter(Map<String, Integer> cntBlankLetter) {
        this.cntBlankLetter = cntBlankLetter;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
    public String getColoredWord(){
        if(colorParsed){
            return getWord();
        }
        // Splitting on the empty string gives one entry per character. Arrays.asList returns a
        // fixed-size list, but set is allowed on it.
        List<String> myList = Arrays.asList(this.getWord().split(""));
        for (String s : cntBlankLetter.keySet()) {
            if (!myList.contains(s)) {
                continue;
            }
            // Only the first matching character is wrapped for each key, and only single-character
            // keys can match. For example, "CAT" with key "A" becomes "C<font
            // color='#e63d3c'>A</font>T".
            myList.set(myList.indexOf(s),"<font color='#e63d3c'>" + s + "</font>");
        }
        setWord(TextUtils.join("", myList));
        colorParsed = true;
        return getWord();
    }
    public String getLanguageForWebsite() {
        int lang = getLanguage();
        // languages 0, 2 and 5 are looked up on the French site, all others on the English one
        if (lang != 0 && lang != 2 && lang != 5) {
            return "en";
        }
        return "fr";
    }
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof Word) {
            Word objectToCompare = (Word) object;
            return this.getRealWord().equals(objectToCompare.getRealWord());
        } else {
            return false;
        }
    }
    @Override
    public int hashCode() {
        return realWord == null ? 0 : realWord.hashCode();
    }
    public static class WordPointComparator implements Comparator<Word> {
        @Override
        public int compare(Word w1, Word w2) {
            // Sorts by points from high to low. For w1 at 10 points and w2 at 7 points, 7 - 10 =
            // -3, so w1 comes first. Ties are broken alphabetically by realWord.
            int order = w2.getPoints() - w1.getPoints();
            if (order == 0) {
                return w1.getRealWord().compareTo(w2.getRealWord());
            } else {
                return order;
            }
        }
    }
    public static class WordLetterComparator implements Comparator<Word> {
        @Override
        public int compare(Word w1, Word w2) {
            return w1.getRealWord().compareTo(w2.getRealWord());
        }
    }
}
