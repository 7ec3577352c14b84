package com.service.common;

public abstract class AttrIds {
    public static final int drawableImage = 2130968664;
    public static final int drawableWidth = 2130968671;
    public static final int drawableHeight = 2130968672;
}
