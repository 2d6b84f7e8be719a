/*
 * Declares the Retrofit HTTP endpoints the app calls: session login, devices, positions, commands,
 * trip, route, stop, summary and event reports, notifications and user update. Each method only
 * describes a request; Retrofit builds the implementation, and the returned Call does nothing
 * until it is executed or enqueued, for example with a WebServiceCallback that splits success from
 * failure. Report methods take the device and the from/to bounds as plain query strings passed
 * through unchanged, so callers must already format the dates the way the server expects. Typed
 * results such as User or List<Device> need a converter on the Retrofit instance that builds this
 * interface.
 */
package br.com.galnomex.guara.APIService;

import br.com.galnomex.guara.Model.Command;
import br.com.galnomex.guara.Model.CommandType;
import br.com.galnomex.guara.Model.Device;
import br.com.galnomex.guara.Model.Notification;
import br.com.galnomex.guara.Model.Position;
import br.com.galnomex.guara.Model.Report.DeviceEvent;
import br.com.galnomex.guara.Model.Report.Route;
import br.com.galnomex.guara.Model.Report.Stops;
import br.com.galnomex.guara.Model.Report.Summary;
import br.com.galnomex.guara.Model.Report.Trip;
import br.com.galnomex.guara.Model.SetNotification;
import br.com.galnomex.guara.Model.User;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths that begin with a slash resolve from the host root and replace any path in the base URL,
 * while paths without one, such as the command-types and user-update paths, are appended to the
 * base URL's path. The events query takes an array, and Retrofit writes one deviceId parameter per
 * element, so several devices can be asked for in one call. setNotification sends its data only as
 * query parameters, with no body.
 */
public interface WebService {

    //Auth
    @FormUrlEncoded
    @POST("/api/session")
    Call<User> addSession(@Field("email") String email,
                        @Field("password") String password);

    //Devices
    @GET("/api/devices")
    Call<List<Device>> getDevices();

    //Positions
    @GET("/api/positions")
    @Headers("Accept: application/json")
    Call<List<Position>> getLastPositions();

    //Positions with device
    @GET("/api/positions")
    @Headers("Accept: application/json")
    Call<List<Position>> getPositions(@Query("deviceId") long deviceId,
                                      @Query("id") long positionId);

    //CommandType
    @GET("api/commands/send")
    Call<List<CommandType>> getCommandTypes(@Query("deviceId") long deviceId);

    //Send Command
    @POST("/api/commands/send")
    Call<Command> sendCommand(@Body Command command);

    // Get Trip
    @GET("/api/reports/trips")
    @Headers("Accept: application/json")
    Call<List<Trip>> getTrip(@Query("deviceId") long deviceId,
                             @Query("from") String fromDate,
                             @Query("to") String toDate);

    // Get Route
    @GET("/api/reports/route")
    @Headers("Accept: application/json")
    Call<List<Route>> getRoute(@Query("deviceId") long deviceId,
                               @Query("from") String fromDate,
                               @Query("to") String toDate);

    // Get Stops
    @GET("/api/reports/stops")
    @Headers("Content-Type: application/json")
    Call<List<Stops>> getStops(@Query("deviceId") long deviceId,
                               @Query("from") String fromDate,
                               @Query("to") String toDate);

    // Get Summary
    @GET("/api/reports/summary")
    @Headers("Accept: application/json")
    Call<List<Summary>> getSummary(@Query("deviceId") long deviceId,
                                   @Query("from") String fromDate,
                                   @Query("to") String toDate);

    // Get events
    @GET("/api/reports/events")
    @Headers("Accept: application/json")
    Call<List<DeviceEvent>> getEvent(@Query("deviceId") long[] deviceId,
                                     @Query("from") String fromDate,
                                     @Query("to") String toDate);

    //Get user notifications
    @GET("/api/users/notifications")
    Call<List<Notification>> getNotification();

    // Set notification
    @Headers({"Content-Type: application/json"})
    @POST ("/api/users/notifications")
    Call<SetNotification> setNotification( @Query("id") long notificationId,
                                           @Query("type") String type,
                                           @Query("userId") long userId,
                                           @Query("web") boolean web);

    /**
     * Sends a caller-built RequestBody as is and returns the raw ResponseBody, so no converter
     * touches either side; the caller serializes the user JSON and reads the reply itself.
     */
    @PUT("api/users/{id}")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<ResponseBody> updateUser(@Path("id") long userId, @Body RequestBody json);


}
