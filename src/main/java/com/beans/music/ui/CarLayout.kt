package com.beans.music.ui

/** 车载界面布局：横向宽屏 / 接近正方形 / 竖屏。 */
private enum class CarLayout { WIDE, SQUARE, PORTRAIT }
