package com.evvolia.brick;

/**
 * The native layer's save data, as it last handed it on with "changejavadata". Its public state is
 * what checkSaveData serializes with Gson.
 */
public class SaveData {
	public String data = "";

	public void setData(String strMxData) {
		data = strMxData;
	}
}
