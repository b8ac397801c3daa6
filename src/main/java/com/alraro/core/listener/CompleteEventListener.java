/*
 * Implements every completion and failure callback as a no-op, so a subclass overrides only the
 * result shapes its caller delivers and any other call is ignored.
 */
package com.alraro.core.listener;

import java.util.List;

import org.json.JSONObject;

public class CompleteEventListener<T> implements ICompleteEventListener<T> {

	@Override
	public void onFailure(Throwable e) {
	}

	@Override
	public void onCompleted() {
	}

	@Override
	public void onCompleted(T result) {
	}

	@Override
	public void onCompleted(boolean result) {
	}

	@Override
	public void onCompleted(List<T> resultList) {
	}

	@Override
	public void onCompleted(byte[] result) {
	}

	@Override
	public void onCompleted(String result) {
	}

	@Override
	public void onCompleted(JSONObject jsonResult) {
	}
}
