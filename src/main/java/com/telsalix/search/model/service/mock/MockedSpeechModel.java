/*
 * Speech model that needs no backend: it always reports itself up and returns a fixed transcript
 * for any audio.
 */
package com.telsalix.search.model.service.mock;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;

import javax.sound.sampled.AudioInputStream;

public class MockedSpeechModel extends TenantModel implements ISpeechModel {

    public MockedSpeechModel(Tenant tenant) {
         super(tenant);
    }

    @Override
    public void upload(PartialContentModel contentModel)   {
    }

    @Override
    public String getUrl() throws HSException {
        // Returns null, since no request is ever sent.
        return null;
    }

    @Override
    public TranscriptModel fetchContent(AudioInputStream audio) throws HSException {
        // The audio stream is never read; every call yields a transcript of "foo" at confidence
        // 1.0.
        return new TranscriptModel("foo", 1.0F);
    }

    @Override
    public boolean isUp() {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked Speech Model";
    }

    @Override
    public String getHost() {
        // Host, language and key are null, and threshold and best are zero, because no service is
        // configured.
        return null;
    }

    @Override
    public String getLang() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public float getThreshold() {
        return 0;
    }

    @Override
    public int getBest() {
        return 0;
    }

}
