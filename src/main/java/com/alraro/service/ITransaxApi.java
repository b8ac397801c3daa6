package com.alraro.service;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ITransaxApi {

    /**
     * Form POST of a check deposit. The path is the deposit URL's path as given (it may start with
     * '/'), resolved against the Retrofit base URL. The images are Base64 text.
     */
    @FormUrlEncoded
    @POST("{path}")
    Call<ResponseBody> submitCheckData(@Path(value = "path", encoded = true) String path,
                                       @Field("amount") Double amount,
                                       @Field("frontImage") String frontBase64,
                                       @Field("backImage") String backBase64);
}
