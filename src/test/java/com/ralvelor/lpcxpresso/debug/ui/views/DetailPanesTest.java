package com.ralvelor.lpcxpresso.debug.ui.views;

public class DetailPanesTest {
}
