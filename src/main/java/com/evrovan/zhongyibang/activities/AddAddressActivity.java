/*
 * Screen for entering a new delivery address, or editing one passed in as the "addressInfo" extra,
 * and posting it to the server. Tapping the region field loads a province/city/county tree from a
 * bundled JSON asset into an OptionsPickerView. A choice in the picker sets both the displayed
 * region text and the area code kept in a field. Tapping complete checks the four inputs in order,
 * builds a parameter map and posts it. On an "ok" reply the returned address is parsed with Gson
 * and broadcast through MsgCenter under "UpdateAddress", and then the screen closes.
 */
package com.evrovan.zhongyibang.activities;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrovan.zhongyibang.CityWheelView.OptionsPickerView;
import com.evrovan.zhongyibang.Observer.MsgCenter;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.CityModel;
import com.evrovan.zhongyibang.models.RecieverAddressModel;
import com.evrovan.zhongyibang.utils.ToastUtil;
import com.zenmerix.patient.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity {

    private TextView txt_cancel;
    private TextView txt_complete;
    private TextView txt_diqu;
    private EditText edit_name;
    private EditText edit_address;
    private EditText edit_phone;

    /**
     * Endpoint for saving the address; its query string is built from BaseConfigration values when
     * the activity instance is created.
     */
    private String url = BaseConfigration.PERSONALCENTER+"/tcm/?mid="+BaseConfigration.MID+"&ver=" + BaseConfigration.VERSION + "&op=xlyg_update_user_addr&app=zyb&os=android";
    /**
     * Region code sent as the "area" parameter. It starts from the edited address's area and is
     * replaced whenever the picker reports a selection.
     */
    private String area = "";
    /**
     * Address being edited, or null when adding a new one; its presence decides whether addr_id is
     * sent filled or empty.
     */
    private RecieverAddressModel.ContentEntity contentEntity;

    private OptionsPickerView optionsPickerView;

    /**
     * Parallel lists filled by showCity. Index i of the provinces matches row i of cities and
     * counties, and county row [i][j] belongs to city [i][j].
     */
    private ArrayList<CityModel> provinceArrayData;
    private ArrayList<ArrayList<CityModel>> cityArrayData;
    private ArrayList<ArrayList<ArrayList<CityModel>>> countyArrayData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_address);
        super.onCreate(savedInstanceState);
        optionsPickerView = new OptionsPickerView<>(this);
        // Read before initView, which fills the form from it.
        contentEntity = (RecieverAddressModel.ContentEntity) getIntent().getSerializableExtra("addressInfo");
        if (contentEntity != null)
        {
            area = contentEntity.getArea();
        }
        initView();

        optionsPickerView.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                String province = provinceArrayData.get(options1).getState();
                String city = cityArrayData.get(options1).get(option2).getState();
                String county = "";
                // The province id is the default area, and a non-empty city id overrides it, so
                // the more specific code wins. County entries carry empty ids and never become the
                // area.
                area = provinceArrayData.get(options1).getCityId();
                String cityId = cityArrayData.get(options1).get(option2).getCityId();
                if (!TextUtils.isEmpty(cityId)) {
                    area = cityId;
                }
                // A city with no counties leaves county empty, so the text ends in a space; for
                // example "A B ". options3 is read only when the county list has entries.
                if (countyArrayData.get(options1).get(option2).size() != 0) {
                    county = countyArrayData.get(options1).get(option2).get(options3).getState();
                }
                txt_diqu.setText(province + " " + city + " " + county);
            }
        });

    }

    private void initView() {
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_address = (EditText) findViewById(R.id.edit_address);
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        txt_diqu = (TextView) findViewById(R.id.txt_diqu);

        setViewClick(R.id.txt_cancel);
        setViewClick(R.id.txt_complete);
        setViewClick(R.id.txt_diqu);
        if (contentEntity != null) {
            edit_phone.setText(contentEntity.getUser_phone());
            edit_address.setText(contentEntity.getAddress());
            edit_name.setText(contentEntity.getUser_name());
            txt_diqu.setText(contentEntity.getCity());
            // Puts the cursor after the existing name, which requires the stored name to be
            // non-null.
            edit_name.setSelection(contentEntity.getUser_name().length());
        }

    }

    @Override
    public void OnViewClick(View v) {
        switch (v.getId()) {
            case R.id.txt_diqu:
                // showCity re-reads the asset and rebuilds all three lists on every tap before the
                // picker is shown, so the select listener always indexes the data the picker
                // holds.
                hideInputMethod();
                showCity();
                optionsPickerView.show();
                break;
            case R.id.txt_cancel:
                finish();
                break;
            case R.id.txt_complete:
                // Checks run in the order name, phone, address, region. Only the first empty field
                // is reported, and nothing is posted until all four are filled.
                if (TextUtils.isEmpty(edit_name.getText().toString())) {
                    ToastUtil.show(this,"请输入收货人名称");
                }
                else if (TextUtils.isEmpty(edit_phone.getText().toString())) {
                    ToastUtil.show(this,"请输入收货人联系方式");
                }
                else if (TextUtils.isEmpty(edit_address.getText().toString())) {
                    ToastUtil.show(this,"请输入收货人地址");
                }
                else if (TextUtils.isEmpty(txt_diqu.getText().toString()))
                {
                    ToastUtil.show(this,"请输入收货人地区");
                }
                else {
                    // area comes from the picker or from the edited address, city is the visible
                    // region text, and addr_id is empty for a new address.
                    Map<String, String> map = new HashMap<>();
                    map.put("user_name",edit_name.getText().toString());
                    map.put("area",area);
                    map.put("address",edit_address.getText().toString());
                    map.put("user_phone",edit_phone.getText().toString());
                    map.put("is_del","0");
                    if (contentEntity != null)
                    {
                        map.put("addr_id",contentEntity.getAddr_id().toString());
                    }else {
                        map.put("addr_id","");
                    }
                    map.put("city", txt_diqu.getText().toString());
                    map.put("uid", BaseConfigration.UID);
                    postDataFromServer(url,map);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(JSONObject json,String url) {
        try {
            // A code other than "ok" is ignored and the screen stays open. A missing code or
            // content key makes getString/getJSONObject throw JSONException, which is only
            // printed.
            if (json.getString("code").equals("ok"))
            {
                JSONObject object = json.getJSONObject("content");
                Gson gson = new Gson();
                RecieverAddressModel.ContentEntity entity = gson.fromJson(object.toString(),RecieverAddressModel.ContentEntity.class);
                hideInputMethod();
                // Listeners for "UpdateAddress" receive the entity parsed from the server's
                // content object before this screen closes.
                MsgCenter.fireNull("UpdateAddress",entity);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses configdata/area.json, whose "arr" holds provinces with "state", "id" and "cities".
     * Each city has "id", "city" and "areas", where areas is a plain string array of county names.
     * Counties get empty ids, so only province and city ids can become the area code.
     */
    public void showCity() {
        provinceArrayData = new ArrayList<>();
        cityArrayData = new ArrayList<>();
        countyArrayData = new ArrayList<>();
        try {
            AssetManager am = getAssets();
            InputStream is = am.open("configdata/area.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuffer stringBuffer = new StringBuffer();
            String line = "";
            // Lines are joined without separators, which JSON tolerates because line breaks
            // between tokens are only whitespace.
            while ((line = br.readLine()) != null) {
                stringBuffer.append(line);
            }
            br.close();
            String data = stringBuffer.toString();

            JSONObject object = new JSONObject(data);
            JSONArray array = object.getJSONArray("arr");
            String state;
            String unParent_Id;
            for (int i = 0; i < array.length(); i++) {
                ArrayList<CityModel> cityArr = new ArrayList<>();
                ArrayList<ArrayList<CityModel>> provinceCounties = new ArrayList<>();
                CityModel province_model = new CityModel();
                JSONObject obj = array.getJSONObject(i);
                state = obj.optString("state");
                unParent_Id = obj.optString("id");
                province_model.setCityId(unParent_Id);
                province_model.setState(state);
                // The asset must give each province a cities array and each city an areas array,
                // because optJSONArray yields null for a missing key.
                JSONArray cities_array = obj.optJSONArray("cities");
                for (int j = 0; j < cities_array.length(); j++) {
                    JSONObject city_jsonObject = cities_array.getJSONObject(j);
                    unParent_Id = city_jsonObject.optString("id");
                    String city_state = city_jsonObject.optString("city");
                    JSONArray areas_array = city_jsonObject.optJSONArray("areas");
                    CityModel model = new CityModel();
                    model.setState(city_state);
                    model.setCityId(unParent_Id);
                    cityArr.add(model);
                    ArrayList<CityModel> cityCounties = new ArrayList<>();
                    for (int d = 0; d < areas_array.length(); d++) {
                        CityModel county_model = new CityModel();
                        String areas = areas_array.optString(d);
                        county_model.setState(areas);
                        unParent_Id = "";
                        county_model.setCityId(unParent_Id);
                        cityCounties.add(county_model);
                    }
                    provinceCounties.add(cityCounties);
                }
                provinceArrayData.add(province_model);
                cityArrayData.add(cityArr);
                countyArrayData.add(provinceCounties);
            }

            // Reached only when the whole asset parses; an IO or JSON error skips the picker setup
            // and is only printed.
            optionsPickerView.setPicker(provinceArrayData, cityArrayData, countyArrayData, true);
            optionsPickerView.setCyclic(false, false, false);
            // Opens the picker at province index 11, with its first city and first county.
            optionsPickerView.setSelectOptions(11, 0, 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
