/*
 * A row object for one historical sample: time, steps, sleep state, ultraviolet reading,
 * temperature in tenths of a degree, calories and a flag, all nullable. HistDataDao fills it
 * through the full constructor or the setters. The getValue methods turn raw fields into display
 * values and levels. While the static FAKE_DATA is true, the step, calorie, temperature,
 * ultraviolet and sleep readers return random values instead of stored ones.
 */
package com.teldenia.app.dao;

/**
 * Entity mapped to table "HIST_DATA".
 */
public class HistData {

    /**
     * 睡眠状态数据宏定义
     */
    public static final int SLEEP_STATUS_INVALID = 0;
    public static final int SLEEP_STATUS_ACTIVE = 1;
    public static final int SLEEP_STATUS_SHALLOW = 2;
    public static final int SLEEP_STATUS_DEEP = 3;

    /**
     * Static and mutable, so changing it affects every instance at once. That includes what
     * HistDataDao stores on insert, because bindValues reads through getDatastep and
     * getDatacalorie.
     */
    public static boolean FAKE_DATA = false;

    private Long id;
    private Long datausertime;
    private Integer datastep;
    private Integer datasleep;
    private Integer datautral;
    private Integer datatemperature;
    private Integer datacalorie;
    private Integer dataflag;

    public HistData() {
        // Only this constructor presets sleep, to 0xff (255), which getValueSleepEval rates as
        // level 1. The other constructors leave it null or take it as given.
        datasleep = 0xff;
    }

    public HistData(Long id) {
        this.id = id;
    }

    public HistData(Long id, Long datausertime, Integer datastep, Integer datasleep, Integer datautral,
            Integer datatemperature, Integer datacalorie, Integer dataflag) {
        this.id = id;
        this.datausertime = datausertime;
        this.datastep = datastep;
        this.datasleep = datasleep;
        this.datautral = datautral;
        this.datatemperature = datatemperature;
        this.datacalorie = datacalorie;
        this.dataflag = dataflag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDatausertime() {
        return datausertime;
    }

    public void setDatausertime(Long datausertime) {
        this.datausertime = datausertime;
    }

    public Integer getDatastep() {
        return FAKE_DATA ? Integer.valueOf((int) (0 + (Math.random() * 6000))) : datastep;
    }

    public void setDatastep(Integer datastep) {
        this.datastep = datastep;
    }

    public Integer getDatasleep() {
        return datasleep;
    }

    public void setDatasleep(Integer datasleep) {
        this.datasleep = datasleep;
    }

    public Integer getDatautral() {
        return datautral;
    }

    public void setDatautral(Integer datautral) {
        this.datautral = datautral;
    }

    public Integer getDatatemperature() {
        return datatemperature;
    }

    public void setDatatemperature(Integer datatemperature) {
        this.datatemperature = datatemperature;
    }

    public Integer getDatacalorie() {
        return FAKE_DATA ? Integer.valueOf((int) (0 + (Math.random() * 20))) : datacalorie;
    }

    public void setDatacalorie(Integer datacalorie) {
        this.datacalorie = datacalorie;
    }

    public Integer getDataflag() {
        return dataflag;
    }

    public void setDataflag(Integer dataflag) {
        this.dataflag = dataflag;
    }

    /**
     * 用户的一些便于处理的信息表述
     */
    public float getValueTemperature() {
        // Stored tenths are divided by 10; for example, 365 gives 36.5. A null temperature throws
        // NullPointerException when unboxed. In fake mode the result lies between 36.4 and 37.0.
        return FAKE_DATA ? ((float) (37.0f + (Math.random() * (-0.6)))) : ((float) getDatatemperature() / 10);
    }

    public int getValueUltraViolet() {
        int res_ultraviolet = FAKE_DATA ? ((int) (0 + (Math.random() * 8))) : getDatautral();
        int level;
        // Maps the reading to levels 1 to 5 using upper bounds of 3, 5, 7 and 10. For example, 4
        // is below 5 and gives 2, negative readings give 1, and 10 or more gives 5. A null stored
        // reading throws when unboxed.
        if (res_ultraviolet < 3) {
            level = 1;
        } else if (res_ultraviolet < 5) {
            level = 2;
        } else if (res_ultraviolet < 7) {
            level = 3;
        } else if (res_ultraviolet < 10) {
            level = 4;
        } else {
            level = 5;
        }
        return level;
    }

    public String getValueUltraVioletEval() {
        int level = getValueUltraViolet();
        String eval = "";
        // getValueUltraViolet only returns 1 to 5, so one of these cases always matches and the
        // empty string is never returned.
        switch (level) {
            case 1:
                eval = "安全";
                break;
            case 2:
                eval = "正常";
                break;
            case 3:
                eval = "中等";
                break;
            case 4:
                eval = "较强";
                break;
            case 5:
                eval = "有害";
                break;
        }
        return eval;
    }

    public String getValueUltraVioletSuggest() {
        int level = getValueUltraViolet();
        String eval = "";
        switch (level) {
            case 1:
                eval = "适宜外出";
                break;
            case 2:
                eval = "佩戴太阳镜";
                break;
            case 3:
                eval = "涂擦防晒霜";
                break;
            case 4:
                eval = "带在遮阴处";
                break;
            case 5:
                eval = "避免外出";
                break;
        }
        return eval;
    }

    public int getValueSleep() {
        int val;
        if (FAKE_DATA) {
            // The random value is 0, 1 or 2; the checks below turn 0 into 0 and 1 or 2 into 255.
            val =  ((int) (0 + (Math.random() * 3)));
            if (val > 6) {
                val = 150;
            } else if (val < 1) {
                val = 0;
            } else {
                val = 255;
            }
        } else {
            // Unboxes the stored sleep value, so a null field throws here.
            val = getDatasleep();
        }
        return val;
    }

    public int getValueStep() {
        // Unboxes getDatastep, so a null step count throws NullPointerException.
        return getDatastep();
    }

    /**
     * 根据睡眠数据返回睡眠评估等级
     */
    public int getValueSleepEval() {
        // Values below 2 rate 3, values of 255 and above rate 1, and 2 to 254 rate 2. For example,
        // SLEEP_STATUS_ACTIVE (1) gives 3, SLEEP_STATUS_DEEP (3) gives 2, and the default 0xff
        // gives 1.
        return getValueSleep() < 2 ? 3 : (getValueSleep() >= 255 ? 1 : 2);
    }

}
