package com.lanvazo.golfinunityplugin;

//Config 설정 클래스
//클럽 브랜드 이름, ID, 값, 설명
public class ParamConfig {
    public ParamConfig() {
        // Strings start empty rather than null, so a fresh default instance has no null fields.
        club__ = "";
        id____ = -1;
        value_ = 0.0F;
        desc__ = "";
    }

    public ParamConfig(String club, int id, float value, String desc) {
        club__ = club;
        id____ = id;
        value_ = value;
        desc__ = desc;
    }

    public String club__;
    public int id____;
    public float value_;
    public String desc__;
}
