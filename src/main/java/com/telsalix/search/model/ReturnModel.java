/*
 * Builds the JSON envelope of status and data that HTTP handlers send back, writing it straight
 * onto the Javalin context. Static factories pick an HTTP status and pass a text or exception to a
 * private constructor. Constructors given a context set the content type and status, fill a
 * StatusModel, serialise the object with ctx.json, and log any code of 400 or more as an error.
 * The ok variants with data build the envelope without touching the context, attach data, and
 * write toJson output as the result. getModel converts held data back into a typed object through
 * a Gson round trip.
 */
package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.search.exception.Message;

import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import io.javalin.http.HttpStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReturnModel extends DefaultModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReturnModel.class);
    public static final String MESSAGE_SPLIT = "^";

    public ReturnModel() {
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Only text messages pass through Message.decode, so the stored status and the error log both
     * carry the decoded text; the exception constructor below uses the localized message as it is.
     */
    private ReturnModel(int code, String message, Context ctx) {
        ctx.contentType("application/json");
        ctx.status(code);
        message = Message.decode(ctx, message);
        status = new StatusModel(code, message);
        // Serialises at this point, so fields set after construction are not in this response
        // unless the caller writes the result again, as badConfig does.
        ctx.json(this);
        if (code >= 400) {
            LOGGER.error("Error status: " + status + " - " + message);
        }
    }

    private ReturnModel(int code, Exception e, Context ctx) {
        String message = e.getLocalizedMessage();
        ctx.contentType("application/json");
        ctx.status(code);
        status = new StatusModel(code, message);
        ctx.json(this);
        if (code >= 400) {
            LOGGER.error("Error status: " + status + " - " + message);
        }
    }

    private StatusModel status;
    private Object data;

    /**
     * Builds the envelope without any context, leaving it to the caller whether and how to send
     * it.
     */
    private ReturnModel(int code, String message) {
        status = new StatusModel(code, message);
    }

    /**
     * Returns a 200 envelope that has not been written to any response.
     */
    public static ReturnModel ok() {
        return new ReturnModel(HttpStatus.OK.getCode(), "OK");
    }

    public static ReturnModel created(Context ctx) {
        return new ReturnModel(HttpStatus.CREATED.getCode(), "Created", ctx);
    }

    public static ReturnModel accepted(Context ctx) {
        return new ReturnModel(HttpStatus.ACCEPTED.getCode(), "Accepted", ctx);
    }

    public static ReturnModel noContent(Context ctx) {
        return new ReturnModel(HttpStatus.NO_CONTENT.getCode(), "No Content", ctx);
    }

    /**
     * Sets the status from the enum and writes toJson output as the body; unlike the context
     * constructors, no content type is set here.
     */
    public static ReturnModel ok(Object data, Context ctx) {
        ReturnModel model = new ReturnModel(HttpStatus.OK.getCode(), "OK");
        model.data = data;
        ctx.status(HttpStatus.OK);
        ctx.result(model.toJson());
        return model;
    }

    /**
     * Sends a 200 envelope whose data is null.
     */
    public static ReturnModel ok(Context ctx) {
        return ok(null, ctx);
    }

    /**
     * The constructor has already written the envelope without data, so setting data and calling
     * ctx.result again replaces that body with one that includes it, still with status 503.
     */
    public static ReturnModel badConfig(Object data, Context ctx) {
        ReturnModel model = new ReturnModel(HttpStatus.SERVICE_UNAVAILABLE.getCode(), "Service Unavailable", ctx);
        model.data = data;
        ctx.result(model.toJson());
        return model;
    }

    public static ReturnModel badRequest(String message, Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), message, ctx);
    }

    public static ReturnModel unauthorized(String message, Context ctx) {
        return new ReturnModel(HttpStatus.UNAUTHORIZED.getCode(), message, ctx);
    }

    public static ReturnModel forbidden(String message, Context ctx) {
        return new ReturnModel(HttpStatus.FORBIDDEN.getCode(), message, ctx);
    }

    public static ReturnModel notFound(String message, Context ctx) {
        return new ReturnModel(HttpStatus.NOT_FOUND.getCode(), message, ctx);
    }

    private static ReturnModel alreadyExists(String message, Context ctx) {
        return new ReturnModel(HttpStatus.CONFLICT.getCode(), message, ctx);
    }

    public static ReturnModel preconditionFailed(String message, Context ctx) {
        return new ReturnModel(HttpStatus.PRECONDITION_FAILED.getCode(), message, ctx);
    }

    public static ReturnModel error(String message, Context ctx) {
        return new ReturnModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), message, ctx);
    }

    public static ReturnModel queryError(String message, Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), message, ctx);
    }

    public static ReturnModel rateLimit(String message, Context ctx) {
        return new ReturnModel(HttpStatus.TOO_MANY_REQUESTS.getCode(), message, ctx);
    }


    /**
     * Logs the full stack trace first, then sends 500 through the text constructor, so the
     * localized message also goes through Message.decode and is logged a second time at error
     * level.
     */
    public static ReturnModel unknown(Exception e, Context ctx) {
        LOGGER.error("Unknown Exception: " + e.getLocalizedMessage(), e);
        String message = e.getLocalizedMessage();
        return new ReturnModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), message, ctx);
    }

    public static ReturnModel badRequest(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), e, ctx);
    }

    public static ReturnModel unauthorized(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.UNAUTHORIZED.getCode(), e, ctx);
    }

    public static ReturnModel forbidden(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.FORBIDDEN.getCode(), e, ctx);
    }

    /**
     * For an OPTIONS request whose response status is already 200, this answers 200 with null data
     * instead of 404; any other method or status falls through to the 404 envelope.
     */
    public static ReturnModel notFound(Exception e, Context ctx) {
        if (ctx.method().equals(HandlerType.OPTIONS)) {
            switch (ctx.status()) {
                case OK:
                    return ok(ctx);

                default:
                    break;
            }
        }
        return new ReturnModel(HttpStatus.NOT_FOUND.getCode(), e, ctx);
    }

    public static ReturnModel alreadyExists(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.CONFLICT.getCode(), e, ctx);
    }

    public static ReturnModel error(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), e, ctx);
    }

    public static ReturnModel unavailable(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.SERVICE_UNAVAILABLE.getCode(), e, ctx);
    }

    public static ReturnModel queryError(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), e, ctx);
    }

    public static ReturnModel rateLimit(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.TOO_MANY_REQUESTS.getCode(), e, ctx);
    }


    public StatusModel getStatus() {
        return status;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Converts the held data to classType by serialising it to JSON and parsing it back, for
     * example turning a map read from a request into a typed model; null data gives null.
     */
    public <T> T getModel(Class<T> classType) {
        Gson gson = new Gson();
        String json = gson.toJson(this.data);
        return gson.fromJson(json, classType);
    }
}
