/*
 * Tags an image through an OpenAI-style responses endpoint, using the host, key, model, prompt,
 * tag count and language list from the tenant's configuration. fetch() base64-encodes the stream
 * into a JPEG data URL and builds a JSON request whose text is the configured query plus fixed
 * instructions. It posts that request with a timeout, then passes the body to parseMessage() and
 * the extracted text to build(). parseMessage() pulls the model's answer out of the response
 * envelope, and build() reads that answer as a JSON object with a 'tags' array and turns it into
 * sorted TagModel entries. isUp() probes the same endpoint with a one-word prompt.
 */
package com.telsalix.search.model.service.openai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.IServiceModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenAiDetectModel extends TenantModel implements IServiceModel, IDetectModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenAiDetectModel.class);
    /**
     * Instance initializers run after super(tenant) returns, so getTenant() is only called once
     * the superclass constructor has finished; these values stay fixed for the object's lifetime,
     * while fetch() rereads the timeout on each call.
     */
    private final String host = SystemConfigurations.tenant(getTenant()).getAutoDetectHost();
    private final String lang = SystemConfigurations.tenant(getTenant()).getAutoDetectLang();
    private final String key = SystemConfigurations.tenant(getTenant()).getAutoDetectKey();
    private final float threshold = SystemConfigurations.tenant(getTenant()).getAutoThreshold();
    private final int best = SystemConfigurations.tenant(getTenant()).getAutoBest();
    private final String service = SystemConfigurations.tenant(getTenant()).getAutoDetectService();
    private final String aiQuery = SystemConfigurations.tenant(getTenant()).getAutoDetectQuery();

    public OpenAiDetectModel(final Tenant tenant) throws HSException {
        super(tenant);
    }

    @Override
    public String getName() {
        return "OpenAI - Image tagging";
    }

    /**
     * Sends a minimal "Hi" prompt with the configured model and returns true only if the call
     * completes and HSException.check accepts the response; any exception, including a rejected
     * status, gives false.
     */
    @Override
    public boolean isUp() {
        String url = getHost() + "v1/responses";
        try {
            HttpResponse<String> response = Unirest.post(url)
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + this.key)
                    .body(getHiJson(this.service))
                    .asString();
            HSException.check(response);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getHost() {
        // Adds a slash only when it is missing, so host "h" and "h/" both become "h/" and
        // "v1/responses" joins with exactly one separator.
        return this.host.endsWith("/") ? this.host : this.host + "/";
    }

    @Override
    public float getThreshold() {
        return this.threshold;
    }

    @Override
    public int getBest() {
        return this.best;
    }

    @Override
    public String getLang() {
        return this.lang;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public List<TagModel> fetch(final InputStream image) throws UnirestException, HSException, IOException, InterruptedException, ExecutionException, TimeoutException {

        // A null stream fails here with IllegalArgumentException and an empty one with
        // IOException, before any request is sent.
        ImageBase64RequestModel request = new ImageBase64RequestModel(image);
        String base64 = request.getData();

        String bodyJson = getBodyJsonByUrl(this.service, this.aiQuery, base64);

        long timeout = SystemConfigurations.tenant(getTenant()).getCloudTimeout();

        // Blocks on the asynchronous call for at most the tenant's cloud timeout in seconds, so a
        // slow service surfaces as TimeoutException from get().
        HttpResponse<String> response = Unirest.post(getHost() + "v1/responses")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + this.key)
                .body(bodyJson)
                .asStringAsync()
                .get(timeout, TimeUnit.SECONDS);

        HSException.check(response);

        String body = response.getBody();

        String unsafeMsg = parseMessage(body);

        return build(unsafeMsg);
    }

    private String getHiJson(String model) {

        return """
                {
                  "model": "%s",
                  "input": [
                    {
                      "role": "user",
                      "content": [
                        {
                          "type": "input_text",
                          "text": "Hi"
                        }
                      ]
                    }
                  ]
                }
                """.formatted(model);
    }

    /**
     * Appends fixed instructions to the configured query, with best and lang substituted; for
     * example, best 5 and lang "en, de" ask for the top 5 tags repeated for [en, de]. fileUrl
     * receives the data URL from ImageBase64RequestModel.
     */
    private String getBodyJsonByUrl(final String model, final String query, final String fileUrl) {

        String formatPrompt = (". Provide a list of the top %s tags with confidence scores. "
                + " If a list is defined, repeat tags for the following languages: [%s]."
                + " Return only a valid object 'tags' with an array of object"
                + " with a field 'tag' (containing the tag) and a field 'confidence'"
                + " (with a floating point number between 0 and 1).").formatted(this.best, this.lang);

        return """
                {
                  "model": "%s",
                  "input": [
                    {
                      "role": "user",
                      "content": [
                        {
                          "type": "input_text",
                          "text": "%s"
                        },
                        {
                          "type": "input_image",
                          "image_url": "%s"
                        }
                      ]
                    }
                  ]
                }
                """.formatted(model, query + formatPrompt, fileUrl);
    }

    /**
     * Logs the usage token counts, then walks the output array and returns the text of the first
     * output_text entry in the first message item that has one; items of other types are skipped.
     */
    public String parseMessage(final String unsafeJson) throws HSRequestException {

        // This check sits outside the try, so its exception is thrown directly rather than being
        // logged with the body and wrapped like the parse failures below.
        if (unsafeJson.length() > 16384) {
            throw new HSRequestException("Response JSON too large to parse.");
        }

        try {

            JsonObject jsonObj = JsonParser.parseString(unsafeJson).getAsJsonObject();
            // A missing usage object or token field throws inside the try, so the raw body is
            // logged and the error is rethrown as HSRequestException.
            int inputTokens = jsonObj.get("usage").getAsJsonObject().get("input_tokens").getAsInt();
            int outputTokens = jsonObj.get("usage").getAsJsonObject().get("output_tokens").getAsInt();

            LOGGER.info("OpenAI input_tokens: {}, output_tokens: {}", inputTokens, outputTokens);

            JsonArray jsonArray = jsonObj.getAsJsonArray("output");

            for (JsonElement j : jsonArray) {

                String type = j.getAsJsonObject().get("type").getAsString();

                if ("message".equals(type)) {

                    JsonArray data = j.getAsJsonObject().getAsJsonArray("content");

                    // the first output_text entry of a message holds the answer
                    for (JsonElement d : data) {

                        String dataType = d.getAsJsonObject().get("type").getAsString();

                        if ("output_text".equals(dataType)) {
                            return d.getAsJsonObject().get("text").getAsString();
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("Failed to parse JSON from model output:\n{}", unsafeJson);
            throw new HSRequestException(e);
        }

        // Reached when no message item holds an output_text entry, including when the output array
        // is empty.
        throw new HSRequestException("No message type found in response JSON.");
    }

    /**
     * Malformed text or a missing 'tags' array throws to the caller, because only failures for
     * individual tags are caught. Each element is lower-cased in full, field names and values
     * alike, before Gson maps it onto TagModel, so the tag "Dog" is stored as "dog". Elements that
     * fail to parse are logged and dropped, and the rest come back as an unmodifiable list ordered
     * by TagModel.byConfidence().
     */
    public List<TagModel> build(final String unsafeMsg) {

        List<TagModel> tagModels = new ArrayList<>();

        Gson gson = new Gson();

        JsonObject jsonObj = JsonParser.parseString(unsafeMsg).getAsJsonObject();
        JsonArray tags = jsonObj.getAsJsonArray("tags");

        for (JsonElement j : tags) {

            String tag = j.toString().toLowerCase();

            try {

                TagModel t = gson.fromJson(tag, TagModel.class);
                tagModels.add(t);

                LOGGER.info("... parsed tag: {} with confidence: {}", t.getTag(), t.getConfidence());

            } catch (Exception e) {
                LOGGER.error("Failed to parse tag from model output:\n{}", tag);
            }
        }

        return tagModels.stream().sorted(TagModel.byConfidence()).toList();
    }
}
