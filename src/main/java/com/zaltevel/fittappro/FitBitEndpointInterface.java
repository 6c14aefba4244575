/*
 * Declares the Fitbit web API calls as a Retrofit interface: one read of the user's paired devices
 * and six form-encoded POSTs that log activity, food, weight, sleep and water. Paths are relative,
 * so they resolve against the base URL given when Retrofit builds the implementation, and the "-"
 * segment addresses whichever user the sent token belongs to. Each method takes the complete
 * Authorization header value from its caller and returns an unexecuted Call, so nothing goes over
 * the network until the caller executes or enqueues it.
 */
package com.zaltevel.fittappro;

import com.zaltevel.fittappro.models.Device;
import com.squareup.okhttp.ResponseBody;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

public interface FitBitEndpointInterface {

    @GET("1/user/-/devices.json")
    Call<List<Device>> getDevices(@Header("Authorization") String value);
    
    /**
     * Variant for activities with a distance; both logActivity overloads post to the same path,
     * and Java picks one by the argument list.
     */
    @FormUrlEncoded
    @POST("1/user/-/activities.json")
    Call<ResponseBody> logActivity(
			@Header("Authorization") String authorizationCode,
			@Field("activityName") String activityName,
			@Field("durationMillis") int durationMillis,
			@Field("distance") float distance,
			@Field("distanceUnit") String distanceUnit,
			@Field("date") LocalDate date,
			@Field("startTime") LocalTime startTime,
			@Field("manualCalories") int manualCalories
		);

    /**
     * Omits distance and distanceUnit, so those fields are absent from the form body rather than
     * sent as zero.
     */
    @FormUrlEncoded
    @POST("1/user/-/activities.json")
    Call<ResponseBody> logActivity(
			@Header("Authorization") String authorizationCode,
			@Field("activityName") String activityName,
			@Field("durationMillis") int durationMillis,
			@Field("date") LocalDate date,
			@Field("startTime") LocalTime startTime,
			@Field("manualCalories") int manualCalories
		);

    /**
     * amount is taken as a String, so the caller controls its formatting, for example "1.5".
     */
    @FormUrlEncoded
    @POST("1/user/-/foods/log.json")
    Call<ResponseBody> logFood(
			@Header("Authorization") String authorizationCode,
			@Field("foodName") String foodName,
			@Field("mealTypeId") int mealTypeId,
			@Field("unitId") int unitId,
			@Field("amount") String amount,
			@Field("date") LocalDate date,
			@Field("calories") int calories
		);

    /**
     * Only weight and date are sent, so the weight is read in whatever unit the account uses.
     */
    @FormUrlEncoded
    @POST("1/user/-/body/log/weight.json")
    Call<ResponseBody> logWeight(@Header("Authorization") String authorizationCode,
    															@Field("weight") float weight,
    															@Field("date") LocalDate date);
    
    @FormUrlEncoded
    @POST("1/user/-/sleep.json")
	public Call<ResponseBody> logSleep(
			@Header("Authorization") String authorizationCode,
			@Field("startTime") LocalTime startTime,
			@Field("duration") long duration,
			@Field("date") LocalDate date
		);

    /**
     * Unlike weight, water names its unit explicitly in the unit field.
     */
    @FormUrlEncoded
    @POST("1/user/-/foods/log/water.json")
    Call<ResponseBody> logWater(
			@Header("Authorization") String authorizationCode,
			@Field("amount") float amount,
			@Field("date") LocalDate date,
			@Field("unit") String unit
		);
    
}
