/*
 * Parses one journal line into an action, a type, a key and, for additions, a task. The Base64
 * payload of an addition is decoded to UTF-8 JSON, passed through upgrade steps that fill in
 * fields older formats lack, then read by Gson into the task class matching the type. The queue
 * given at construction is used only to pick a default queue ID during upgrade.
 */
package com.telsalix.search.indexer.journal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.Task;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSJnlException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.indexer.changes.AssetTask;
import com.telsalix.search.indexer.changes.ChangeIndexTask;
import com.telsalix.search.indexer.changes.FileIndexTask;
import com.telsalix.search.indexer.changes.RevisionIndexTask;
import com.telsalix.search.indexer.users.UserIndexTask;
import com.telsalix.search.preview.RenderTask;
import com.telsalix.search.preview.ZBrushTask;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import kong.unirest.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JnlEntry {
    private final static Logger LOGGER = LoggerFactory.getLogger(JnlEntry.class);

    private final DefaultQueue queue;
    private final JnlAction action;
    private final JnlType type;
    private final String id;
    /**
     * Stays null for DELETE entries, which carry no payload.
     */
    private Task task;

    public JnlEntry(String jobEntry, DefaultQueue queue) throws HSJnlException {
        this.queue = queue;
        // A line shorter than two characters throws StringIndexOutOfBoundsException, which
        // Journal.readJournal catches as a RuntimeException and skips.
        this.action = JnlAction.parse(jobEntry.substring(0, 1));
        this.type = JnlType.parse(jobEntry.substring(1, 2));

        if (this.action == JnlAction.ADD) {
            // Both branches keep everything from index 1, so the type letter is part of the key
            // and an ADD and a later DELETE for the same task yield equal ids; for "+c42:eyJ9" the
            // id is "c42" and the payload "eyJ9". lastIndexOf is used because Base64 has no colon,
            // so a colon inside the key does not split it.
            this.id = jobEntry.substring(1, jobEntry.lastIndexOf(":"));
            String data = jobEntry.substring(jobEntry.lastIndexOf(":") + 1);
            this.task = parseTask(data);
        } else {
            this.id = jobEntry.substring(1);
        }
    }

    private Task parseTask(String data) throws HSJnlException {
        // Decoding and upgrade run outside the try, so bad Base64 or malformed JSON escapes as a
        // runtime exception rather than HSJnlException.
        byte[] bytes = Base64.getDecoder().decode(data);
        String json = new String(bytes, StandardCharsets.UTF_8);
        json = upgrade(json);
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JnlDateAdapter()).create();
            return switch (this.type) {
                case CHANGE -> gson.fromJson(json, ChangeIndexTask.class);
                case REVISION -> gson.fromJson(json, RevisionIndexTask.class);
                case ASSET -> gson.fromJson(json, AssetTask.class);
                case USER -> gson.fromJson(json, UserIndexTask.class);
                case FILE -> gson.fromJson(json, FileIndexTask.class);
                case RENDER -> gson.fromJson(json, RenderTask.class);
                case ZBRUSH -> gson.fromJson(json, ZBrushTask.class);
            };
        } catch (Exception e) {
            throw new HSJnlException(e);
        }
    }

    // Migrates task JSON written in older formats to the current one.
    private String upgrade(String json) {
        // Each step parses the string afresh and returns either the input unchanged or a
        // re-serialized copy.
        String step = json;
        step = upgradeIndexField(step);
        step = upgradeQueueIDField(step);
        step = upgradeSprites(step);
        step = upgradeTenantID(step);
        return step;
    }

    /**
     * Adds the "alias-" prefix, so "idx1" becomes "alias-idx1"; a missing index object, an empty
     * name or an already prefixed name leaves the JSON untouched.
     */
    private String upgradeIndexField(String json) {
        JSONObject jsonObj = new JSONObject(json);
        if (!jsonObj.has("index")) {
            return json;
        }
        JSONObject indexObj = jsonObj.getJSONObject("index");
        String indexName = indexObj.getString("index");
        if (StringUtils.isEmpty(indexName)) {
            return json;
        }
        if (indexName.startsWith("alias-")) {
            return json;
        }
        String aliasName = "alias-" + indexName;
        indexObj.put("index", aliasName);
        jsonObj.put("index", indexObj);
        LOGGER.info("Upgrading: index from {} to {}", indexName, aliasName);
        return jsonObj.toString();
    }

    /**
     * getEnum throws when queueID is missing or not a QueueID constant, and only then is it filled
     * from the owning queue's name, falling back to INDEX_QUEUE if that name does not parse.
     */
    private String upgradeQueueIDField(String json) {
        JSONObject jsonObj = new JSONObject(json);
        if (!jsonObj.has("index")) {
            return json;
        }
        JSONObject indexObj = jsonObj.getJSONObject("index");
        try {
            indexObj.getEnum(QueueID.class, "queueID");
            return json;
        } catch (Exception e) {
            QueueID queueID = QueueID.INDEX_QUEUE;
            try {
                queueID = QueueID.parse(queue.getName());
            } catch (HSRequestException e1) {
                LOGGER.error("Error parsing queue ID, using IndexQueue", e1);
            }
            indexObj.put("queueID", queueID);
            jsonObj.put("index", indexObj);
            return jsonObj.toString();
        }
    }

    /**
     * Older render tasks without spriteCount get 32; a render JSON lacking "model" makes
     * getJSONObject throw.
     */
    private String upgradeSprites(String json) {
        if (this.type != JnlType.RENDER) {
            return json;
        }
        JSONObject jsonObj = new JSONObject(json);
        JSONObject modelObj = jsonObj.getJSONObject("model");
        if (!modelObj.has("spriteCount")) {
            modelObj.put("spriteCount", 32);
        }
        return jsonObj.toString();
    }

    private String upgradeTenantID(String json) {
        JSONObject jsonObj = new JSONObject(json);
        if (jsonObj.has("tenant")) {
            return json;
        }
        // Tasks written without a tenant get the tenant named "default", embedded as a nested
        // object.
        Tenant tenant = new Tenant("default");
        JSONObject tenantObj = new JSONObject(tenant.toJson());
        jsonObj.put("tenant", tenantObj);
        return jsonObj.toString();
    }

    public JnlAction getAction() {
        return action;
    }

    public JnlType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Task getTask() {
        return task;
    }
}
