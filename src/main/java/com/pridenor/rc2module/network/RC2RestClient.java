/*
 * Declares the synchronous Retrofit 1 calls to the RC2 REST API. Every method returns the raw
 * retrofit Response, so the caller reads the reply body itself, and a non-2xx status is thrown as
 * a RetrofitError instead of being returned. Request bodies given with @Body are written by the
 * Gson converter of whichever adapter created the client. RestApiAdapter makes the main client
 * with session headers and the domain base URL. It also builds a separate client against the OAuth
 * URL for login and refreshToken. Methods share a name where the server offers event-scoped and
 * user-scoped forms of a path, or different encodings of one request.
 */
package com.pridenor.rc2module.network;

import com.pridenor.rc2module.tasks.PostAttendeeTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface RC2RestClient {
    /**
     * This event-scoped send takes cc and bcc as one string each, sent as a single field. Each
     * element of userIds and existingDocuments becomes its own user_ids[] or existing_documents[]
     * field. Retrofit leaves a null argument out of the form.
     */
    @FormUrlEncoded
    @POST("/events/{event_id}/email")
    Response sendEmailFromTemplate(@Path("event_id") int eventId,
                        @Field("user_ids[]") HashSet<Integer> userIds,
                        @Field("from_email") String fromEmail,
                        @Field("from_name") String fromName,
                        @Field("subject") String subject,
                        @Field("message") String message,
                        @Field("cc") String ccIds,
                        @Field("bcc") String bccIds,
                        @Field("existing_documents[]") List<Integer> existingDocuments);

    /**
     * Same path as the overload above, but recipients are lists of addresses that repeat their
     * field once per entry: two cc addresses give two cc[] fields. A HashSet gives no fixed order
     * for the user_ids[] fields.
     */
    @FormUrlEncoded
    @POST("/events/{event_id}/email")
    Response sendEmailFromTemplate(@Path("event_id") int eventId,
                                   @Field("user_ids[]") HashSet<Integer> userIds,
                                   @Field("from_email") String fromEmail,
                                   @Field("from_name") String fromName,
                                   @Field("subject") String subject,
                                   @Field("message") String message,
                                   @Field("cc[]") List<String> ccEmails,
                                   @Field("bcc[]") List<String> bccEmails,
                                   @Field("scc[]") List<String> sccEmails,
                                   @Field("existing_documents[]") List<Integer> existingDocuments);

    /**
     * User-scoped twin of the list-based overload. It has no event in the path and posts to the
     * users email endpoint instead.
     */
    @FormUrlEncoded
    @POST("/users/email")
    Response sendEmailFromTemplate(@Field("user_ids[]") HashSet<Integer> userIds,
                                   @Field("from_email") String fromEmail,
                                   @Field("from_name") String fromName,
                                   @Field("subject") String subject,
                                   @Field("message") String message,
                                   @Field("cc[]") List<String> ccEmails,
                                   @Field("bcc[]") List<String> bccEmails,
                                   @Field("scc[]") List<String> sccEmails,
                                   @Field("existing_documents[]") List<Integer> existingDocuments);

    /**
     * Posts to the endpoint root, so the target depends on the adapter. getLoginRestClient sets
     * that root to the OAuth URL, while the main adapter would send this form to the API base URL.
     */
    @FormUrlEncoded
    @POST("/")
    Response login(@Field("grant_type") String grantType,
                   @Field("client_id") String clientId,
                   @Field("client_secret") String clientSecret,
                   @Field("username") String username,
                   @Field("password") String password);

    /**
     * Uses the same root path as login. The form carries refresh_token in place of username and
     * password, and the caller's grantType tells the two requests apart.
     */
    @FormUrlEncoded
    @POST("/")
    Response refreshToken(@Field("grant_type") String grantType,
                          @Field("client_id") String clientId,
                          @Field("client_secret") String clientSecret,
                          @Field("refresh_token") String refreshToken);

    @GET("/events/{event_id}/invites")
    Response getEventInvites(@Path("event_id") int eventId);

    /**
     * Paged form of the call above. A null page, pageSize or since leaves that parameter out of
     * the query, which is why they are boxed types.
     */
    @GET("/events/{event_id}/invites")
    Response getEventInvites(@Path("event_id") int eventId,
                             @Query("page") Integer page,
                             @Query("page_size") Integer pageSize,
                             @Query("since") String since);

    /**
     * eventId is boxed so that a null drops the event_id parameter and the user's invites are
     * fetched without that filter.
     */
    @GET("/users/{user_id}/invites")
    Response getUserInvites(@Path("user_id") int userId, @Query("event_id") Integer eventId);

    /**
     * Each entry of the filters map becomes its own query parameter next to the paging ones. Each
     * field id adds one field_ids[] parameter, so ids 3 and 7 give two.
     */
    @GET("/events/{event_id}/attendees")
    Response getEventCandidates(@Path("event_id") int eventId,
                                @QueryMap Map<String, String> filters,
                                @Query("page") Integer page,
                                @Query("page_size") Integer pageSize,
                                @Query("field_ids[]") List<Integer> fieldIds);

    @GET("/events")
    Response getEvents(@QueryMap Map<String, String> eventFilters);

    /**
     * full_details=true is fixed in the path, so this call always asks for the full event.
     */
    @GET("/events/{event_id}?full_details=true")
    Response getEvent(@Path("event_id") int eventId);

    /**
     * mobile_app=true stays fixed in the path, and the map's entries are appended after it as
     * further query parameters.
     */
    @GET("/events?mobile_app=true")
    Response getMobileEvents(@QueryMap Map<String, String> eventFilters);

    @GET("/forms?type=user_collection")
    Response getForms();

    /**
     * The no-argument getForms fixes type to user_collection. This overload takes any type and
     * sends the two flags as the text true or false.
     */
    @GET("/forms")
    Response getForms(@Query("type") String type,
                      @Query("header") boolean showHeader,
                      @Query("show_conditions") boolean showConditions);

    /**
     * Each owner id becomes its own ids[] parameter. A null page, pageSize or since is left out of
     * the query.
     */
    @GET("/field_answers")
    Response getFieldAnswers(@Query("owner_type") String ownerType,
                             @Query("ids[]") Set<Integer> ownerIds,
                             @Query("page") Integer page,
                             @Query("page_size") Integer pageSize,
                             @Query("since") String since);

    /**
     * hide_answers=true is fixed in the path, and the remaining query is built from the arguments.
     * The booleans go out as true or false, and each owner id as its own ids[] parameter.
     */
    @GET("/fields?hide_answers=true")
    Response getFields(@Query("owner_type") String ownerType,
                       @Query("ids[]") HashSet<Integer> ownerIds,
                       @Query("show_conditions") boolean showConditions,
                       @Query("non_field_condition") boolean includeNonFieldConditions,
                       @Query("header") boolean showHeader,
                       @Query("page") Integer page,
                       @Query("page_size") Integer pageSize);

    @GET("/users/{user_id}/events")
    Response getUserEvents(@Path("user_id") int userId);

    /**
     * since and type are optional filters: a null leaves either one out of the query.
     */
    @GET("/events/{event_id}/sign_ins")
    Response getEventSignIns(@Path("event_id") int eventId,
                             @Query("since") String since,
                             @Query("signed_into_type") String type);
    /**
     * One ids[] parameter is added per user id, so a single request fetches several users.
     */
    @GET("/users")
    Response getUsersByIds(@Query("ids[]") List<Integer> userIds);

    @GET("/users/{user_id}")
    Response getUserById(@Path("user_id") int userId);

    @GET("/users/{user_id}/invites?only_scheduled=true&full_details=true")
    Response getUserInvitesWithDetails(@Path("user_id") int userId);

    @GET("/users/{user_id}/calendar_interviews")
    Response getCalendarInterviews(@Path("user_id") Integer userId);

    /**
     * source_system is fixed in the path, so this searches by the Recpass id alone. A null
     * recpassId drops source_system_id and leaves only the fixed filter.
     */
    @GET("/users/search?source_system=RecPass")
    Response getCandidateByRecpassId(@Query("source_system_id") Integer recpassId);

    /**
     * Same search path as getCandidateByRecpassId but without its fixed source system filter,
     * matching on the email address alone.
     */
    @GET("/users/search")
    Response getUserByEmail(@Query("email_address") String emailAddress);

    @GET("/users/{user_id}/scheduled_with_invites")
    Response getUserScheduledWithInvites(@Path("user_id") int userId);

    /**
     * The slot is named by the int interviewSlotStart placed in the last path segment. The
     * overload below reaches a video interview directly by its own id.
     */
    @GET("/events/{event_id}/interview_schedules/{schedule_id}/occurrences/{occurrence_id}/interview_slots/{interview_slot}/video_interview")
    Response getVideoInterview(@Path("event_id") int eventId,
                               @Path("schedule_id") int scheduleId,
                               @Path("occurrence_id") int occurrenceId,
                               @Path("interview_slot") int interviewSlotStart);

    /**
     * The id is boxed, but Retrofit rejects a null path value, so a null videoInterviewId fails
     * before any request is sent.
     */
    @GET("/video_interviews/{video_interview_id}")
    Response getVideoInterview(@Path("video_interview_id") Integer videoInterviewId);

    @GET("/events/{event_id}/interview_schedules/{schedule_id}/occurrences/{occurrence_id}/invites")
    Response getScheduleInvites(@Path("event_id") int eventId,
                                @Path("schedule_id") int scheduleId,
                                @Path("occurrence_id") int occurrenceId);

    @GET("/events/{event_id}/interview_schedules/{schedule_id}")
    Response getSchedule(@Path("event_id") int eventId, @Path("schedule_id") int scheduleId);

    /**
     * The last path segment comes from type, so this one method posts to whichever occurrence
     * sub-resource the caller names. Null entries in the body map go out as JSON null, because the
     * main Gson serializes nulls.
     */
    @POST("/events/{event_id}/interview_schedules/{schedule_id}/occurrences/{occurrence_id}/{type}")
    Response postEventInvite(@Path("event_id") int eventId,
                             @Path("schedule_id") int scheduleId,
                             @Path("occurrence_id") int occurrenceId,
                             @Path("type") String type,
                             @Body HashMap<String, Object> body);

    /**
     * The user and slot travel as query parameters, because Retrofit does not allow a body on a
     * DELETE.
     */
    @DELETE("/events/{event_id}/interview_schedules/{schedule_id}/occurrences/{occurrence_id}/attendance")
    Response deleteEventInvite(@Path("event_id") int eventId,
                               @Path("schedule_id") int scheduleId,
                               @Path("occurrence_id") int occurrenceId,
                               @Query("user_id") int userId,
                               @Query("slot_id") int slotId);

    @GET("/events/{event_id}/event_sessions/{session_id}")
    Response getSession(@Path("event_id") int eventId, @Path("session_id") int sessionId);

    /**
     * Creating a rating is a POST to the ratings collection, while putRating below changes an
     * existing one addressed by ratingId.
     */
    @POST("/events/{event_id}/event_sessions/{session_id}/occurrences/{occurrence_id}/ratings")
    Response postRating(@Path("event_id") int eventId,
                        @Path("session_id") int sessionId,
                        @Path("occurrence_id") int occurrenceId,
                        @Body HashMap<String, Object> body);

    @PUT("/events/{event_id}/event_sessions/{session_id}/occurrences/{occurrence_id}/ratings/{rating_id}")
    Response putRating(@Path("event_id") int eventId,
                       @Path("session_id") int sessionId,
                       @Path("occurrence_id") int occurrenceId,
                       @Path("rating_id") int ratingId,
                       @Body HashMap<String, Object> body);

    @GET("/events/{event_id}/event_sessions/{session_id}/occurrences/{occurrence_id}/invites")
    Response getSessionInvites(@Path("event_id") int eventId,
                               @Path("session_id") int sessionId,
                               @Path("occurrence_id") int occurrenceId);

    @GET("/events/{event_id}/event_sessions/{session_id}/occurrences/{occurrence_id}/documents")
    Response getSessionDocuments(@Path("event_id") int eventId,
                                 @Path("session_id") int sessionId,
                                 @Path("occurrence_id") int occurrenceId);

    /**
     * The boxed path ids accept Integer values from callers, but a null among them makes Retrofit
     * fail the call before it is sent.
     */
    @GET("/events/{event_id}/event_sessions/{session_id}/occurrences/{occurrence_id}/documents/{document_id}")
    Response getSessionDocument(@Path("event_id") Integer eventId,
                                @Path("session_id") Integer sessionId,
                                @Path("occurrence_id") Integer occurrenceId,
                                @Path("document_id") int documentId);

    @POST("/events/{event_id}/event_sessions/{session_id}/occurrences/{occurrence_id}/attendance")
    Response postSessionInvite(@Path("event_id") int eventId,
                                 @Path("session_id") int sessionId,
                                 @Path("occurrence_id") int occurrenceId,
                                 @Body HashMap<String, Object> body);

    /**
     * Unlike deleteEventInvite, this removes several users at once, with one user_ids[] parameter
     * each.
     */
    @DELETE("/events/{event_id}/event_sessions/{session_id}/occurrences/{occurrence_id}/attendance")
    Response deleteSessionInvite(@Path("event_id") int eventId,
                                 @Path("session_id") int sessionId,
                                 @Path("occurrence_id") int occurrenceId,
                                 @Query("user_ids[]") List<Integer> userIds);

    @GET("/event_types")
    Response getEventTypes();

    @POST("/events/{event_id}/attendees")
    Response postAttendee(@Path("event_id") int eventId,
                          @Body PostAttendeeTask.PostAttendee attendee);

    /**
     * Takes any Map, not only a HashMap like the other body methods. Gson writes it as a JSON
     * object.
     */
    @POST("/events")
    Response postEvent(@Body Map<String, Object> params);

    @GET("/documents/{document_id}")
    Response getFormRequestDocument(@Path("document_id") int documentId);

    @GET("/events/{event_id}/form_requests")
    Response getFormRequests(@Path("event_id") int eventId);

    @GET("/form_requests/{form_request_id}/documents")
    Response getFormRequestDocuments(@Path("form_request_id") int formRequestId);

    @POST("/events/{event_id}/invite")
    Response postInvite(@Path("event_id") int eventId,
                        @Body HashMap<String, Object> body);

    /**
     * The attributes go in the query string while the picture goes as a multipart part. The
     * JSON overload of putCandidate sends attributes as a JSON body instead.
     */
    @Multipart
    @PUT("/users/{user_id}")
    Response putCandidate(@Path("user_id") int user_id,
               @QueryMap HashMap<String, Object> attributesMap,
               @Part("profile_picture") TypedFile file);

    @GET("/my_profile")
    Response getMyProfile();

    /**
     * Sends the job seeker map as a JSON body with a PUT.
     */
    @PUT("/users/parse_resume")
    Response parseResume(@Body HashMap<String, Object> jobSeeker);

    /**
     * Each argument becomes its own multipart section. type and name go as plain text parts, and
     * the document carries the mime type set on its TypedFile.
     */
    @Multipart
    @POST("/users/{user_id}/documents")
    Response postResume(@Path("user_id") int userId,
                        @Part("type") TypedString type,
                        @Part("name") TypedString name,
                        @Part("document") TypedFile document);

    /**
     * The user-scoped evaluation calls below have event-scoped twins further down with the same
     * body.
     */
    @POST("/users/{user_id}/form_requests")
    Response postEvaluation(@Path("user_id") int userId,
                            @Body HashMap<String, Object> evaluation);

    @GET("/users/{user_id}/form_requests")
    Response getUserEvaluations(@Path("user_id") int userId);

    @PUT("/users/{user_id}/form_requests/{form_request_id}")
    Response putEvaluation(@Path("user_id") int userId,
                           @Path("form_request_id") int formRequestId,
                           @Body HashMap<String, Object> evaluation);

    /**
     * Event-scoped form of the user evaluation list, with the event id placed before the user in
     * the path.
     */
    @GET("/events/{event_id}/users/{user_id}/form_requests")
    Response getUserEvaluations(@Path("event_id") int eventId,
                                @Path("user_id") int userId);

    /**
     * Event-scoped twin of the user-scoped postEvaluation, sending the same kind of evaluation
     * map.
     */
    @POST("/events/{event_id}/users/{user_id}/form_requests")
    Response postEvaluation(@Path("event_id") int eventId,
                            @Path("user_id") int userId,
                            @Body HashMap<String, Object> evaluation);

    @PUT("/events/{event_id}/users/{user_id}/form_requests/{form_request_id}")
    Response putEvaluation(@Path("event_id") int eventId,
                           @Path("user_id") int userId,
                           @Path("form_request_id") int formRequestId,
                           @Body HashMap<String, Object> evaluation);

    /**
     * Creates a user from a JSON map. The JSON overload of putCandidate below updates an existing
     * user by id.
     */
    @POST("/users")
    Response postCandidate(@Body HashMap<String, Object> attributesMap);

    @PUT("/users/{user_id}")
    Response putCandidate(@Path("user_id") int userId, @Body HashMap<String, Object> attributesMap);

    @GET("/users/{user_id}/form_requests?form_type=recorded_video")
    Response getUserVideoFormRequests(@Path("user_id") int userId);

    /**
     * Only the picture is sent here, as a multipart part. The overload below sends other profile
     * attributes as a JSON body.
     */
    @Multipart
    @PUT("/my_profile")
    Response putMyProfile(@Part("profile_picture") TypedFile file);

    @PUT("/my_profile")
    Response putMyProfile(@Body HashMap<String, Object> attributesMap);

    @GET("/users/{user_id}/documents")
    Response getUserDocuments(@Path("user_id") int userId);

    /**
     * Carries exactly one attachment, and to_emails[] is a single text part. The overload below
     * takes a body built by the caller, which can hold any set of parts.
     */
    @Multipart
    @POST("/emails/send_email")
    Response sendEmail(@Part("to_emails[]") TypedString toEmailIds,
                       @Part("subject") TypedString subject,
                       @Part("message") TypedString message,
                       @Part("attachments[]") TypedFile attachments);

    @POST("/emails/send_email")
    Response sendEmail(@Body MultipartTypedOutput multipartTypedOutput);

    @GET("/users/{user_id}/documents/{document_id}")
    Response getUserDocument(@Path("user_id") int userId, @Path("document_id") int documentId);

    /**
     * Signs in to one session occurrence. putEventSignIn signs in at the event level.
     */
    @PUT("/events/{event_id}/event_sessions/{session_id}/occurrences/{occurrence_id}/sign_in")
    Response putSignIn(@Path("event_id") int eventId,
                       @Path("session_id") int sessionId,
                       @Path("occurrence_id") int occurrenceId,
                       @Body HashMap<String, Object> signIn);

    @GET("/client_configuration")
    Response getClientConfigurations();

    @GET("/events/{event_id}/social_media_feeds/{media_type}")
    Response getSocialMediaFeed(@Path("event_id") int eventId, @Path("media_type") String mediaType);

    @GET("/time_zones")
    Response getTimeZones();

    @GET("/events/{event_id}/announcements")
    Response getEventAnnouncements(@Path("event_id") int eventId);

    @POST("/events/{event_id}/announcements")
    Response postEventAnnouncement(@Path("event_id") int eventId,
                                   @Body HashMap<String, Object> params);

    @PUT("/events/{event_id}/announcements/{announcement_id}")
    Response putEventAnnouncement(@Path("event_id") int eventId,
                                  @Path("announcement_id") int announcementId,
                                  @Body HashMap<String, Object> params);

    @GET("/my_announcements")
    Response getMyAnnouncements();

    @GET("/my_notifications")
    Response getMyNotifications();

    @GET("/disclaimers")
    Response getDisclaimers();

    @GET("/my_ratings")
    Response getMyRatings();

    @PUT("/events/{event_id}/sign_in")
    Response putEventSignIn(@Path("event_id") int eventId,
                            @Body HashMap<String, Object> signIn);

    /** OkHttp 2.7 sends no PUT without a body, so an empty one goes along. */
    @PUT("/my_notifications/{notification_id}/viewed")
    Response markNotificationRead(@Path("notification_id") int notificationId, @Body HashMap<String, Object> noFields);

    /**
     * Every query option is fixed in the path, so the evaluation forms always come with their
     * header and show conditions.
     */
    @GET("/events/{event_id}/forms?type=evaluation&header=true&show_conditions=true")
    Response getEvaluations(@Path("event_id") int eventId);

    /**
     * A null type leaves the parameter out of the query.
     */
    @GET("/email_templates")
    Response getEmailTemplates(@Query("type") String type);

    @GET("/events/{event_id}/documents")
    Response getEventDocuments(@Path("event_id") int eventId);

    /**
     * Event-scoped counterpart of getUserDocument: it fetches one document by id under an event
     * instead of a user.
     */
    @GET("/events/{event_id}/documents/{document_id}")
    Response getEventDocument(@Path("event_id") int eventId, @Path("document_id") int documentId);
}
