/*
 * Models a named body position that holds a growing list of super-symptoms. It also picks a
 * background drawable for that position from a static table, which is filled once when the class
 * loads. getDrawableId looks up the table by the position name and uses gender only when the name
 * maps to two images.
 */
package com.evrovan.zhongyibang.models;

import com.zenmerix.patient.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SymptomPos {

    /**
     * Shared by all instances and keyed by the exact position name. Each value holds one drawable,
     * or two where the image depends on gender. Nothing in this class changes the table after the
     * static block runs.
     */
    private static HashMap<String, int[]> DrawableMaps = new HashMap<String, int[]>();

    private int id;

    private String name;

    private ArrayList<SuperSymptom> superSymptoms = new ArrayList<SuperSymptom>();

    static {
    	DrawableMaps.put("肩胸部", new int[]{R.drawable.bkg_bobo});
    	DrawableMaps.put("咽颈部", new int[]{R.drawable.bkg_neck});
    	DrawableMaps.put("下肢", new int[]{R.drawable.bkg_limb1});
    	DrawableMaps.put("腹部", new int[]{R.drawable.bkg_belly});
    	DrawableMaps.put("头部", new int[]{R.drawable.bkg_head});
    	DrawableMaps.put("五官", new int[]{R.drawable.bkg_five});
    	DrawableMaps.put("上肢", new int[]{R.drawable.bkg_limb});
    	DrawableMaps.put("四肢", new int[]{R.drawable.bkg_limb});
    	DrawableMaps.put("全身症状", new int[]{R.drawable.bkg_body});
    	DrawableMaps.put("骨骼", new int[]{R.drawable.bkg_bones});
    	DrawableMaps.put("神经", new int[]{R.drawable.bkg_nerv});
    	DrawableMaps.put("臀部", new int[]{R.drawable.bkg_buttocks});
    	DrawableMaps.put("腰背", new int[]{R.drawable.bkg_back});
    	DrawableMaps.put("肌肉", new int[]{R.drawable.bkg_muscal});
    	// The only two-image entry: index 0 serves gender "0" and the default case, and index 1
    	// serves gender "1".
    	DrawableMaps.put("生殖", new int[]{R.drawable.bkg_penis, R.drawable.bkg_pussy});
    	DrawableMaps.put("皮肤", new int[]{R.drawable.bkg_skin});
    }

    public SymptomPos(int id, String name){
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<SuperSymptom> getSuperSymptoms() {
        return superSymptoms;
    }

    public void addSuperSymptom(SuperSymptom superSymptom){
        this.superSymptoms.add(superSymptom);
    }

    /**
     * Falls back to the skin image when the name has no entry, so an unknown name still returns a
     * drawable. Gender matters only for a two-element array. For example, "生殖" with "1" returns
     * the second image, while null or any other gender returns the first.
     */
    public int getDrawableId(String gender){
    	int[] drawableId = DrawableMaps.get(name);
    	if(drawableId == null) return  R.drawable.bkg_skin;
    	if(drawableId.length == 1) return drawableId[0];
    	if("0".equals(gender)) return drawableId[0];
    	if("1".equals(gender)) return drawableId[1];
    	return drawableId[0];
    }
}
