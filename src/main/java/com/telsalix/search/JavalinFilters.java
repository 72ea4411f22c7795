package com.telsalix.search;

import com.auth0.jwt.exceptions.TokenExpiredException;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSForbidden;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSQueryException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.model.ReturnModel;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Handler;
import io.javalin.http.TooManyRequestsResponse;
import io.javalin.plugin.bundled.RateLimitPlugin;
import io.javalin.validation.ValidationError;
import io.javalin.validation.ValidationException;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Javalin filters: the request rate limits, the Swagger UI's Content-Security-Policy and
 * the mapping of exceptions to ReturnModel JSON responses.
 */
public class JavalinFilters {

    /**
     * Registers the RateLimitPlugin (also used by the login route; over the limit it throws
     * TooManyRequestsResponse, answered as ReturnModel) and applies the global rate limit
     * ({@code service.global-rate-limit} requests per minute and client; 0 or less turns it off).
     *
     * @param config the Javalin config
     */
    public static void responses(JavalinConfig config) {
        config.registerPlugin(new RateLimitPlugin(rateLimit -> rateLimit.setExceptionFunction((count, unit) ->
                new TooManyRequestsResponse("Rate limit exceeded: " + count + " requests per " + unit))));
        int limit = SystemConfigurations.service().getGlobalRateLimit();
        if (limit > 0) {
            // login counts on the same per-minute counter (client, method, route) against its own limit
            config.routes.before(ctx -> {
                if (!ctx.path().endsWith("/login") || SystemConfigurations.service().getLoginRateLimit() <= 0) {
                    ctx.with(RateLimitPlugin.class).requestPerTimeUnit(limit, TimeUnit.MINUTES);
                }
            });
        }
    }

    /**
     * Sets the Swagger CSP on the Swagger UI responses, replacing the global CSP that blocks its page.
     *
     * @param config the Javalin config
     */
    public static void swagger(JavalinConfig config) {
        Handler csp = ctx -> ctx.header("Content-Security-Policy", JavalinSetup.swaggerCSP());
        config.routes.after("/swagger", csp);
        config.routes.after("/swagger/*", csp);
    }

    /**
     * Answers the exceptions as ReturnModel JSON with the HTTP status each stands for.
     *
     * @param config the Javalin config
     */
    public static void exceptions(JavalinConfig config) {
        config.routes.exception(HSUnauthorized.class, ReturnModel::unauthorized);
        config.routes.exception(TokenExpiredException.class, ReturnModel::unauthorized);
        config.routes.exception(HSForbidden.class, ReturnModel::forbidden);
        config.routes.exception(HSNotFoundException.class, ReturnModel::notFound);
        config.routes.exception(HSRequestException.class, ReturnModel::badRequest);
        config.routes.exception(HSQueryException.class, ReturnModel::queryError);
        config.routes.exception(HSUnavailableException.class, ReturnModel::unavailable);
        config.routes.exception(HSException.class, ReturnModel::error);
        config.routes.exception(TooManyRequestsResponse.class, ReturnModel::rateLimit);
        config.routes.exception(ValidationException.class, (e, ctx) -> ReturnModel.badRequest(
                e.getErrors().entrySet().stream()
                        .map(error -> error.getKey() + ": " + error.getValue().stream()
                                .map(ValidationError::getMessage).collect(Collectors.joining(", ")))
                        .collect(Collectors.joining("; ")), ctx));
        config.routes.exception(Exception.class, ReturnModel::unknown);
    }
}
