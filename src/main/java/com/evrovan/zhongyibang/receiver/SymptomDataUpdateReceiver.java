/*
 * Refreshes symptom data on each broadcast: it fetches the symptom JSON and parses it into a back
 * copy of groups of body positions and their symptoms. It swaps that copy into the live
 * DataFactory fields unless a diagnosis is running, in which case ISUPDATED is left true for
 * later. The raw reply bytes are then written to the app's symptom file. A newer broadcast stops
 * the request and write still held by this instance.
 */
package com.evrovan.zhongyibang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncIOTask;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.SuperSymptom;
import com.evrovan.zhongyibang.models.SymptomPos;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SymptomDataUpdateReceiver extends BroadcastReceiver implements AsyncNetWorkTask.Callback, AsyncIOTask.Callback {

    private AsyncNetWorkTask updateTask;
    private AsyncIOTask ioTask;
    @Override
    public void onReceive(Context context, Intent intent) {
        if(updateTask!=null){
            updateTask.setStopped(true);
        }
        updateTask = new AsyncNetWorkTask(this,BaseConfigration.SYMPTOMDATAUPDATELINK,AsyncNetWorkTask.GET);
        updateTask.execute();
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        if(data!=null){
            try {
                String symptomJson = new String(data,"utf-8");
                if(!"".equals(symptomJson)){
					JsonParser parser = new JsonParser();
					JsonObject obj = parser.parse(symptomJson).getAsJsonObject();
                    DataFactory.BACKSYMPTOMDATAVERSION = obj.get("version").getAsInt();
					JsonArray contents = obj.get("content").getAsJsonArray();
                    // A new back list is filled, so the live one (which the back field may share)
                    // stays whole. The live data is replaced only after the whole parse succeeds.
                    DataFactory.BACKSUPER_SYMPTOMS = new ArrayList<ArrayList<SymptomPos>>();
					// Each content entry is an array of position objects like {id, pos,
					// symptoms:[{id, name}]}; for example
					// [[{"id":1,"pos":"head","symptoms":[{"id":7,"name":"ache"}]}]] yields one
					// group holding one SymptomPos with one SuperSymptom.
					for (JsonElement element : contents) {
                        ArrayList<SymptomPos> superSymptoms = new ArrayList<SymptomPos>();
						JsonArray symptomPores = element.getAsJsonArray();
						for (JsonElement pore : symptomPores) {
                            // obj is reused for the current position, then for each symptom; the
                            // top-level object is no longer needed here.
                            obj = pore.getAsJsonObject();
							int id = obj.get("id").getAsInt();
							String name = obj.get("pos").getAsString();
							SymptomPos symptomPos = new SymptomPos(id, name);
							JsonArray symptoms = obj.get("symptoms").getAsJsonArray();
							for (JsonElement symptom : symptoms) {
                                obj = symptom.getAsJsonObject();
								id = obj.get("id").getAsInt();
								name = obj.get("name").getAsString();
								SuperSymptom superSymptom = new SuperSymptom(id, name);
								symptomPos.addSuperSymptom(superSymptom);
							}
                            superSymptoms.add(symptomPos);
						}
                        DataFactory.BACKSUPER_SYMPTOMS.add(superSymptoms);
					}
                    BaseConfigration.ISUPDATED = true;
                    // Example: with DIAGONOSISRUNNING true, the new version and list wait in the
                    // BACK fields with ISUPDATED true; with it false, they go live at once and
                    // ISUPDATED is cleared.
                    if(!BaseConfigration.DIAGONOSISRUNNING){
                        BaseConfigration.ISUPDATED = false;
                        DataFactory.SYMPTOMDATAVERSION = DataFactory.BACKSYMPTOMDATAVERSION;
                        DataFactory.SUPER_SYMPTOMS = DataFactory.BACKSUPER_SYMPTOMS;
                    }
                    if(ioTask!=null){
                        ioTask.setStopped(true);
                    }
                    ioTask = new AsyncIOTask(this,null,0,AsyncIOTask.WRITE);
                    // The unparsed reply bytes are written, not a re-serialized form.
                    ioTask.setOutputData(data);
                    ioTask.setOutputFile(new File(ZhongYiBangApplication.getInstance().getFilesDir(),BaseConfigration.SYMPTOM));
                    ioTask.execute();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onIOComplete(byte[] data, int requestcode) {

    }

    /**
     * A failed request leaves all symptom data unchanged.
     */
    @Override
    public void onFailure(Throwable ex, int requestcode) {
    }
}
