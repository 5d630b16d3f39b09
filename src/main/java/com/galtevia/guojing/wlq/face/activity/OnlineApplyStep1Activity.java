/*
 * Runs the first step of an online application: the user picks a region, photographs both sides of
 * an ID card, and the activity reads, checks and uploads them before passing the collected record
 * to OnlineApplyStep2Activity. Each network or recognition call runs on a new thread that writes a
 * field (cardInfo, older, JsonData or isIdCardExist) and then posts a message number to handler,
 * which reads that field on the main thread and chooses the next step. A front photo goes from
 * camera result to recognition (1), then, for a new applicant, to a duplicate check (0), then to
 * upload (4); a back photo goes straight to upload (5). When an IDCard extra is given, the stored
 * record is loaded first (12) and the region tree second (11), so its region can be preselected.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.baidu.api.IdcardUtil;
import com.galtevia.guojing.wlq.face.bean.ChildrenBean;
import com.galtevia.guojing.wlq.face.bean.IdCardInfo;
import com.galtevia.guojing.wlq.face.bean.JsonBean;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.bean.ResultBean;
import com.galtevia.guojing.wlq.face.util.BitmapUtils;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.Constants;
import com.galtevia.guojing.wlq.face.util.DateUtil;
import com.galtevia.guojing.wlq.face.util.DialogUtils;
import com.galtevia.guojing.wlq.face.util.Host;
import com.wildma.idcardcamera.camera.IDCardCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener so that a single switch in onClick serves the back label, the region
 * label, both photo buttons and the next button.
 */
public class OnlineApplyStep1Activity extends Activity implements View.OnClickListener {
    private Button btnCardPic, btnCardBackPic, btnNext;

    /**
     * Decoded, downsampled photos, kept so the handler can show them in mIvFront or mIvBackend
     * once the matching upload succeeds.
     */
    private Bitmap cardBitmap = null, cardBackBitmap = null;
    /**
     * Path of the latest camera photo; it is set in onActivityResult and read by the recognition
     * thread in getIdCardInfo, so it must be set before that thread starts.
     */
    private String path = "";
    /**
     * Upload lists for the front and back photos; each is recreated with one path per new photo,
     * so earlier shots are not resent.
     */
    private List<String> filePaths = new ArrayList<>(), filePathsBack = new ArrayList<>();
    /**
     * Recognition result of the front photo; it is written by the getIdCardInfo thread and
     * validated in message 1 before any of its fields is used.
     */
    private IdCardInfo cardInfo = null;
    private ImageView mIvFront, mIvBackend;
    private Dialog mDialog;

    private TextView tvBack, tvTitle, tvSelDict;

    /**
     * Application record handed to step 2. It starts empty for a new applicant, is replaced by the
     * server record in edit mode, and is null when that load fails; the upload threads write the
     * photo URLs into it.
     */
    private Older older = new Older();
    /**
     * Set by the duplicate check when the server answers state 1, and reset on every new front
     * photo so that an earlier answer does not block a later card.
     */
    private boolean isIdCardExist = false;

    /**
     * Picker data in three parallel levels: options1Items holds the province beans,
     * options2Items.get(i) holds the city names of province i, and options3Items.get(i).get(x)
     * holds the names under city x.
     */
    private List<JsonBean> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();


    /**
     * Raw region JSON from getXzqh; an empty value means the fetch failed.
     */
    private String JsonData = "";
    private OptionsPickerView pvOptions;

    /**
     * Indices of the region matching xzqh, found by getOptionData and used to open the picker on
     * that region; they stay 0 when nothing matches.
     */
    private int optionSel1 = 0, optionSel2 = 0, optionSel3 = 0;

    /**
     * Selected region: xzqh is the leaf code required before any photo or the next step, while
     * Town and Village are the second- and third-level names copied into older.
     */
    private String xzqh = null, Town = null, Village = null;

    private int code = 0;

    /**
     * ID number passed in by the caller; when non-empty, the activity edits that existing
     * application instead of starting a new one.
     */
    private String IDCard = null;


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_step1);

        IDCard = getIntent().getStringExtra("IDCard");

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // InitControl must run before InitControlEvent, because the second attaches listeners to
        // the views the first looks up.
        InitControl();
        InitControlEvent();

        // Created once here and dismissed by the handler when a flow ends; each photo result swaps
        // in an upload dialog.
        mDialog = DialogUtils.createLoadingDialog(this, "加载中...");

        // Edit mode loads the stored record first and fetches regions from message 12, so xzqh is
        // already known when the region tree is built; a new application fetches regions directly.
        if (!TextUtils.isEmpty(IDCard)) {
            getOlderInfoByIdCard();
        } else {
            getXzqh();
        }
    }

    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("上传身份证");
        tvSelDict = findViewById(R.id.tvSelDict);

        btnCardPic = findViewById(R.id.btnCardPic);
        btnCardBackPic = findViewById(R.id.btnCardBackPic);

        mIvFront = findViewById(R.id.mIvFront);
        mIvBackend = findViewById(R.id.mIvBackend);
        btnNext = findViewById(R.id.btnNext);
    }

    private void InitControlEvent() {
        tvBack.setOnClickListener(this);
        tvSelDict.setOnClickListener(this::onClick);
        btnCardPic.setOnClickListener(this);
        btnCardBackPic.setOnClickListener(this);

        btnNext.setOnClickListener(this::onClick);
    }

    /**
     * 查询该身份证号是否已申报
     */
    private void getTheDataByIdCardNoPic() {
        // Runs the duplicate lookup off the main thread and always posts message 0, whose branch
        // reads isIdCardExist; only state 1 sets the flag.
        new Thread(() -> {
            ResultBean resultBean = CommonUtil.getTheDataByIdCardNoPic(cardInfo.getIdcard());
            if (resultBean.getState() == 1) {
                isIdCardExist = true;
            }
            handler.sendEmptyMessage(0);
        }).start();
    }

    /**
     * 根据身份证号获取老人信息
     */
    private void getOlderInfoByIdCard() {
        // On state 1 the response data is cast to Older and replaces the record; any other state
        // sets older to null, which message 12 reports as a failure.
        new Thread(() -> {
            ResultBean resultBean = CommonUtil.getOlderInfoByIdCard(IDCard);
            if (resultBean.getState() == 1) {
                older = (Older) resultBean.getData();
            } else {
                older = null;
            }
            handler.sendEmptyMessage(12);
        }).start();
    }

    /**
     * 获取行政区划
     */
    private void getXzqh() {
        // Stores the response in JsonData before posting message 11, which parses it on the main
        // thread.
        new Thread(() -> {
            JsonData = CommonUtil.getXzqh();
            handler.sendEmptyMessage(11);
        }).start();
    }

    private void getPermission() {
        // Requests all three permissions together, with request code 1, if any one of them is
        // missing; nothing is requested when all are granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            String[] mPermissionList = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                    , Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, mPermissionList, 1);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvBack:
                finish();
                break;
            case R.id.tvSelDict:
                initOptionPicker();
                break;
            // Both photo buttons, like the next button, refuse to go on until the picker has
            // produced a region code in xzqh.
            case R.id.btnCardPic:
                if (TextUtils.isEmpty(xzqh)) {
                    Toast.makeText(this, "请先选择地区！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // onActivityResult tells front from back by matching requestCode against this same
                // type constant.
                IDCardCamera.create(this).openCamera(IDCardCamera.TYPE_IDCARD_FRONT);
                break;
            case R.id.btnCardBackPic:
                if (TextUtils.isEmpty(xzqh)) {
                    Toast.makeText(this, "请先选择地区！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // older.getIDCard() comes from the loaded record in edit mode, else from message 4
                // after a front photo has been read and uploaded.
                if (older == null || TextUtils.isEmpty(older.getIDCard())) {
                    Toast.makeText(this, "请先上传身份证正面！", Toast.LENGTH_SHORT).show();
                    return;
                }
                IDCardCamera.create(this).openCamera(IDCardCamera.TYPE_IDCARD_BACK);
                break;
            case R.id.btnNext:
                // Checks run in the order region, front URL, back URL, address; the first failure
                // shows its toast and stops the step.
                if (TextUtils.isEmpty(xzqh)) {
                    Toast.makeText(this, "请先选择地区！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (older == null || TextUtils.isEmpty(older.getIDCardUrl())) {
                    Toast.makeText(this, "请先上传身份证正面！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (older == null || TextUtils.isEmpty(older.getIDCardBackUrl())) {
                    Toast.makeText(this, "请先上传身份证反面！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The address is the one read from the uploaded front photo, or the loaded record's
                // in edit mode.
                if (older.getAddress() == null || !older.getAddress().startsWith("河南省")) {
                    Toast.makeText(this, "非河南户籍，无法申报", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(OnlineApplyStep1Activity.this, OnlineApplyStep2Activity.class);
                // The region code is stored as the department id, with the two region names beside
                // it, before older is serialized.
                older.setDepartmentId(xzqh);
                older.setTown(Town);
                older.setVillage(Village);
                // In edit mode the bitmaps are cleared so they are not carried into the JSON
                // extra, and mod=1 is added only in this mode.
                if (!TextUtils.isEmpty(IDCard)) {
                    older.setCardBitmap(null);
                    older.setCardBackBitmap(null);
                    intent.putExtra("mod", 1);
                }
                // Step 2 receives the whole record as one fastjson string under olderJson.
                intent.putExtra("olderJson", JSONObject.toJSONString(older));
                startActivity(intent);
                break;
        }
    }

    /**
     * 选择地区
     */
    private void initOptionPicker() {
        //条件选择器初始化
        pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            // Runs when the user confirms a choice; the three indices address the same positions
            // in all three lists, so for example (1, 0, 3) labels the view with province 1, its
            // first city and that city's fourth entry, joined by hyphens.
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = options1Items.get(options1).getPickerViewText()
                        + "-" + options2Items.get(options1).get(option2)
                        + "-" + options3Items.get(options1).get(option2).get(options3);
                tvSelDict.setText(tx);
                // The code is read from the JsonBean tree, not the string lists, because only the
                // beans carry xzqh. Both are indexed the same way thanks to getOptionData(), except
                // that a town without villages has only the "" entry and so leaves no code.
                List<ChildrenBean> children = options1Items.get(options1).getCityList().get(option2).getChildren();
                xzqh = children == null || children.isEmpty() ? null : children.get(options3).getXzqh();
                // Town takes the second-level name and Village the third; for a town with no
                // entries, Village is the empty placeholder string.
                Town = options2Items.get(options1).get(option2);
                Village = options3Items.get(options1).get(option2).get(options3);
            }
        })
                .setTitleText("地区选择")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0, 1)
                .setBgColor(Color.BLACK)
                .setTitleBgColor(Color.DKGRAY)
                .setTitleColor(Color.LTGRAY)
                .setCancelColor(Color.YELLOW)
                .setSubmitColor(Color.YELLOW)
                .setTextColorCenter(Color.LTGRAY)
                .isRestoreItem(true)
                .isCenterLabel(false)
                .setOutSideColor(0x00000000) //设置外部遮罩颜色
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {

                    }
                })
                .build();
        // The indices found by getOptionData are set after build and before setPicker supplies the
        // data, replacing the builder's (0, 1), so an edit reopens the picker at the stored
        // region.
        pvOptions.setSelectOptions(optionSel1, optionSel2, optionSel3);
        pvOptions.setPicker(options1Items, options2Items, options3Items);
        pvOptions.show();
    }

    /**
     * Turns the parsed region tree into the picker's parallel string lists and, when xzqh is
     * already set, records the indices and label of the matching leaf. It runs from message 11, so
     * in edit mode the code from message 12 is already known.
     */
    private void getOptionData() {
        // 选项1
        ArrayList<JsonBean> jsonBean = parseData(JsonData);
        // An empty or unparsable response leaves all three lists empty and the selection at 0.
        if (jsonBean != null && jsonBean.size() != 0) {
            options1Items = jsonBean;
            for (int i = 0; i < jsonBean.size(); i++) {
                // 省份所有城市列表
                ArrayList<String> cityList = new ArrayList<>();
                // 省份所有区县列表
                ArrayList<ArrayList<String>> provinceAreaList = new ArrayList<>();
                // 该省城市列表
                List<JsonBean.CityBean> cityBean = jsonBean.get(i).getCityList();
                // A province without cities still gets one placeholder third-level list holding
                // "".
                if (cityBean == null || cityBean.size() == 0) {
                    // 该省市为空时
                    ArrayList<String> cityList_ = new ArrayList<>();
                    cityList_.add("");
                    provinceAreaList.add(cityList_);
                } else {
                    // 该省市不为空
                    for (int x = 0; x < jsonBean.get(i).getCityList().size(); x++) {
                        // 添加城市列表对象
                        String cityName = jsonBean.get(i).getCityList().get(x).getText();
                        cityList.add(cityName);

                        // 城市下县级列表，否则加入空
                        ArrayList<String> cityAreaList_ = new ArrayList<>();
                        List<ChildrenBean> areaBean_ = jsonBean.get(i).getCityList().get(x).getChildren();
                        // A city without children gets a single "" entry, so every list in
                        // options3Items has at least one item.
                        if (areaBean_ == null || areaBean_.size() == 0) {
                            cityAreaList_.add("");
                        } else {
                            for (int k = 0; k < areaBean_.size(); k++) {
                                String streetName = areaBean_.get(k).getText();
                                cityAreaList_.add(streetName);
                                // Each leaf is compared only when a code is already known, as in
                                // edit mode; a match stores its indices and writes the label, so a
                                // match at i=0, x=2, k=5 opens the picker on that entry, and a
                                // later match would overwrite an earlier one.
                                if (!TextUtils.isEmpty(xzqh)) {
                                    String sxzqh = areaBean_.get(k).getXzqh();
                                    if (xzqh.equals(sxzqh)) {
                                        optionSel1 = i;
                                        optionSel2 = x;
                                        optionSel3 = k;
                                        tvSelDict.setText(jsonBean.get(i).getText() + "-" + cityName + "-" + areaBean_.get(k).getText());
                                    }
                                }
                            }
                        }
                        provinceAreaList.add(cityAreaList_);
                    }
                }
                // Both outer lists grow by exactly one entry per province, which keeps index i
                // aligned with options1Items.
                options2Items.add(cityList);
                options3Items.add(provinceAreaList);
            }
        }


    }

    //解析数据 并 转成对象
    public ArrayList<JsonBean> parseData(String result) {//Gson 解析
        // fastjson splits the array and Gson maps each element into a JsonBean. Any exception ends
        // the loop and is only printed, so bad input yields an empty or partial list, never null.
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = JSON.parseArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.size(); i++) {
                JsonBean entity = gson.fromJson(data.getJSONObject(i).toJSONString(), JsonBean.class);

                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return detail;
    }

    /**
     * Created as a field, so it binds to the main thread's looper when the activity is built
     * there; each worker thread reports through a message number, and each branch reads the fields
     * that thread wrote before posting.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Duplicate-check result: a known ID stops the flow, and otherwise the front photo
                // is uploaded.
                case 0:
                    if (isIdCardExist) {
                        mDialog.dismiss();
                        Toast.makeText(OnlineApplyStep1Activity.this, "该身份证号已申报，不可重复申报！", Toast.LENGTH_SHORT).show();
                    } else {
                        uploadCardFrontPic();
                    }
                    break;
                case 1:
                    // Recognition must return all six fields; a null result or any blank field
                    // stops the flow.
                    if (cardInfo == null || TextUtils.isEmpty(cardInfo.getName()) || TextUtils.isEmpty(cardInfo.getSex())
                            || TextUtils.isEmpty(cardInfo.getNation()) || TextUtils.isEmpty(cardInfo.getBirthday())
                            || TextUtils.isEmpty(cardInfo.getAddress()) || TextUtils.isEmpty(cardInfo.getIdcard())) {
                        mDialog.dismiss();
                        Toast.makeText(OnlineApplyStep1Activity.this, "获取身份证信息失败，请重新上传", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The birthday is read as yyyyMMdd, so "19500301" becomes "1950-03-01" for
                    // DateUtil.isAge; IDs listed in Host.testIdCardsArr pass even when that check
                    // fails.
                    if (!DateUtil.isAge(cardInfo.getBirthday().substring(0, 4) + "-" + cardInfo.getBirthday().substring(4, 6) + "-" + cardInfo.getBirthday().substring(6))
                            && !Arrays.asList(Host.testIdCardsArr).contains(cardInfo.getIdcard())) {
                        mDialog.dismiss();
                        Toast.makeText(OnlineApplyStep1Activity.this, "不满足申报年龄，无法申报！", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // In edit mode the photo must carry the ID of the applicant being edited, and
                    // the duplicate check is skipped.
                    if (!TextUtils.isEmpty(IDCard)) {
                        if (cardInfo.getIdcard().equals(IDCard)) {
                            uploadCardFrontPic();
                        } else {
                            mDialog.dismiss();
                            Toast.makeText(OnlineApplyStep1Activity.this, "身份证与申报人不一致，请重新上传", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    // New applicants go through the duplicate check, which continues at message 0.
                    getTheDataByIdCardNoPic();

                    break;
                case 2:
                // Shows a server message passed in the message bundle under the key "message".
                case 3:
                    String message = msg.getData().getString("message");
                    Toast.makeText(OnlineApplyStep1Activity.this, message, Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                    break;
                case 4://上传身份证正面照片成功
                    // Copies the recognized data into older only after the front upload has
                    // succeeded, so the back button's ID check passes from this point on.
                    older.setName(cardInfo.getName());
                    older.setSexName(cardInfo.getSex());
                    // Maps "男" to true and "女" to false; any other value leaves the flag as it
                    // was.
                    if ("男".equals(cardInfo.getSex())) {
                        older.setSex(true);
                    } else if ("女".equals(cardInfo.getSex())) {
                        older.setSex(false);
                    }
                    // The recognized nation gets "族" appended before it is compared with the map
                    // values, so "汉" is compared as "汉族"; the matching key becomes the nation
                    // number, and with no match both fields keep their old values.
                    for (Map.Entry<String, String> entry : Constants.nationMap.entrySet()) {
                        if (entry.getValue().equals(cardInfo.getNation() + "族")) {
                            older.setNationNo(entry.getKey());
                            older.setNationName(entry.getValue());
                        }
                    }

                    // Same yyyyMMdd to yyyy-MM-dd conversion as in the age check.
                    older.setBirthday(cardInfo.getBirthday().substring(0, 4) + "-" + cardInfo.getBirthday().substring(4, 6) + "-" + cardInfo.getBirthday().substring(6));
                    older.setAddress(cardInfo.getAddress());
                    older.setIDCard(cardInfo.getIdcard());
                    mIvFront.setImageBitmap(cardBitmap);
                    mIvFront.setAdjustViewBounds(true);
                    mDialog.dismiss();
                    Toast.makeText(OnlineApplyStep1Activity.this, "上传身份证正面成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    mIvBackend.setImageBitmap(cardBackBitmap);
                    mIvBackend.setAdjustViewBounds(true);
                    mDialog.dismiss();
                    Toast.makeText(OnlineApplyStep1Activity.this, "上传身份证反面成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    mDialog.dismiss();
                    Toast.makeText(OnlineApplyStep1Activity.this, "上传身份证正面失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    mDialog.dismiss();
                    Toast.makeText(OnlineApplyStep1Activity.this, "上传身份证反面失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    mDialog.dismiss();
                    Toast.makeText(OnlineApplyStep1Activity.this, "上传身份证反面成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    // code picks the branch: 1 shows the front photo again, appends path and
                    // uploads it, 0 reports a card belonging to another person, and any other
                    // value reports a wrong picture.
                    if (code == 1) {
                        mIvFront.setImageBitmap(cardBitmap);
                        filePaths.add(path);
                        uploadCardFrontPic();
                    } else if (code == 0) {
                        mDialog.dismiss();
                        alertTips("身份证不是本人，请重新上传！");
                    } else {
                        mDialog.dismiss();
                        alertTips("请上传正确的身份证正面照片！");
                    }
                    break;
                case 10:
                    mDialog.dismiss();
                    Toast.makeText(OnlineApplyStep1Activity.this, "服务器繁忙，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    // Without region data the picker stays empty, but the permission request below
                    // runs in either case.
                    if (TextUtils.isEmpty(JsonData)) {
                        mDialog.dismiss();
                        Toast.makeText(OnlineApplyStep1Activity.this, "获取行政区划失败！", Toast.LENGTH_SHORT).show();
                    } else {
                        getOptionData();
                        mDialog.dismiss();
                    }
                    getPermission();
                    break;
                case 12:
                    // older is replaced when the server returns state 1 and set to null otherwise.
                    if (older == null) {
                        mDialog.dismiss();
                        Toast.makeText(OnlineApplyStep1Activity.this, "获取老人信息失败！", Toast.LENGTH_SHORT).show();
                    } else {
                        // The region fields come from the stored record before getXzqh runs, so
                        // getOptionData can find and preselect that region.
                        xzqh = older.getXzqh();
                        Town = older.getTown();
                        Village = older.getVillage();
                        // The stored bitmaps are shown as the existing photos.
                        mIvFront.setImageBitmap(older.getCardBitmap());
                        mIvFront.setAdjustViewBounds(true);
                        mIvBackend.setImageBitmap(older.getCardBackBitmap());
                        mIvBackend.setAdjustViewBounds(true);
                        getXzqh();
                    }
                    break;
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the ID camera are handled, and its image path replaces path.
        if (resultCode == IDCardCamera.RESULT_CODE) {
            path = IDCardCamera.getImagePath(data);

            // A bounds-only decode reads the size without loading pixels, and the real decode then
            // samples down: 4000x3000 has a minimum side of 3000 and gives 3, while 800x600 has
            // 600 and falls back to 2. The decoder may round the factor down to a power of two.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            final int photoWidth = options.outWidth;
            final int photoHeight = options.outHeight;
            final int standardWidth = 1000;
            final int min = Math.min(photoWidth, photoHeight);
            int inSampleSize = min > standardWidth ? min / standardWidth : 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // A file that cannot be decoded ends the handling without any message.
            if (bitmap == null) {
                return;
            }

            // The bitmap is saved through BitmapUtils under a name taken from bitmap.toString(),
            // and path is then rebuilt as Pictures/escooter/camera/<hashCode of that string>.jpg,
            // which recognition and upload read later.
            BitmapUtils.saveBitmapFromCamera(bitmap, bitmap.toString(), 100);

            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "escooter/camera");
            path = file.getAbsolutePath() + "/" + bitmap.toString().hashCode() + ".jpg";

            if (TextUtils.isEmpty(path)) {
                return;
            }

            switch (requestCode) {
                case IDCardCamera.TYPE_IDCARD_FRONT://正面结果回调
                    mDialog = DialogUtils.createLoadingDialog(this, "上传中...");
                    cardBitmap = bitmap;
                    // A new front photo resets the duplicate flag and the upload list before
                    // recognition starts.
                    isIdCardExist = false;
                    filePaths = new ArrayList<>();
                    filePaths.add(path);
                    getIdCardInfo();
                    break;
                case IDCardCamera.TYPE_IDCARD_BACK://反面结果回调
                    mDialog = DialogUtils.createLoadingDialog(this, "上传中...");
                    cardBackBitmap = bitmap;
                    // The back photo skips recognition and is uploaded at once.
                    filePathsBack = new ArrayList<>();

                    filePathsBack.add(path);
                    uploadCardBackPic();
                    break;
            }
        }
    }


    /**
     * Shows a cancelable dialog whose only button just closes it; message 9 uses it for its two
     * failure outcomes.
     */
    private void alertTips(String tip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.tips);
        builder.setTitle("提示");
        builder.setMessage(tip);
        builder.setCancelable(true);
        builder.setPositiveButton("确定", (dialog, which) -> {
        });
        builder.create().show();
    }

    private void getIdCardInfo() {
        new Thread(() -> {
            // Recognition reads the file at path and leaves the result in cardInfo, which message
            // 1 checks for null and blank fields.
            cardInfo = IdcardUtil.getIdCardInfo(path);
            handler.sendEmptyMessage(1);
        }).start();
    }

    private void uploadCardBackPic() {
        new Thread(() -> {
            // The back photo is stored under the applicant's ID. Type "2" marks the back side and
            // "1" marks the front.
            ResultBean resultBean = CommonUtil.uploadIdCard(older.getIDCard(), filePathsBack, "2");
            // State 1 stores the back URL that the next button checks, state 4 shows the busy
            // message, and any other state shows the back-side failure.
            int state = resultBean.getState();
            if (state == 1) {
                older.setIDCardBackUrl(resultBean.getUrl());
                handler.sendEmptyMessage(5);
            } else if (state == 4) {
                handler.sendEmptyMessage(10);
            } else {
                handler.sendEmptyMessage(7);
            }
        }).start();
    }

    private void uploadCardFrontPic() {
        new Thread(() -> {
            // Uses the recognized ID that message 1 has already validated; state 1 stores the
            // front URL and continues at message 4, state 4 reports a busy server, and any other
            // state reports the front-side failure.
            ResultBean resultBean = CommonUtil.uploadIdCard(cardInfo.getIdcard(), filePaths, "1");
            int state = resultBean.getState();
            if (state == 1) {
                older.setIDCardUrl(resultBean.getUrl());
                handler.sendEmptyMessage(4);
            } else if (state == 4) {
                handler.sendEmptyMessage(10);
            } else {
                handler.sendEmptyMessage(6);
            }
        }).start();
    }
}
