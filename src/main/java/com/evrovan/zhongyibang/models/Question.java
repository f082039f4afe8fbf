package com.evrovan.zhongyibang.models;

/**
 * One item of the constitution questionnaire: its text and kind, and for an item asked
 * differently of men and women, a second text and kind.
 */
public class Question {
    private final String text;
    private final int kind;
    private final String text2;
    private final int kind2;

    public Question(String text, int kind) {
        this(text, kind, null, 0);
    }

    public Question(String text, int kind, String text2, int kind2) {
        this.text = text;
        this.kind = kind;
        this.text2 = text2;
        this.kind2 = kind2;
    }
}
