/*
 * Callback contract for asynchronous work: one failure hook and one onCompleted overload per
 * result shape, namely none, T, boolean, list, bytes, string or JSON.
 */
package com.alraro.core.listener;

import java.util.List;

import org.json.JSONObject;

public interface ICompleteEventListener<T> {

	public void onFailure(final Throwable e);
	public void onCompleted();
	public void onCompleted(T result);
	public void onCompleted(boolean result);
	public void onCompleted(List<T> resultList);
	public void onCompleted(byte[] result);
	public void onCompleted(String result);
	public void onCompleted(JSONObject jsonResult);
}
