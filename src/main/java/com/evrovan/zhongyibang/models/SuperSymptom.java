package com.evrovan.zhongyibang.models;

/**
 * One selectable symptom of a body position, from symptom.txt.
 */
public class SuperSymptom {
    private final int id;
    private final String name;

    public SuperSymptom(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
