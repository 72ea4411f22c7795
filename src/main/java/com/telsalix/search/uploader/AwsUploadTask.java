/*
 * Transcribes a depot file revision's audio to text and writes the text into its index entry.
 * createService builds three AWS clients from the tenant configuration while the parent
 * constructor runs. callTask uploads the file to S3 under a per-task random UUID, then starts a
 * speech-to-text job on that object and polls it until it finishes. It then reads the JSON
 * transcript from the same bucket, stores the first transcript text in the content model and
 * updates Elasticsearch. Whatever the outcome, callTask then deletes the uploaded and output
 * objects and closes all three clients.
 */
package com.telsalix.search.uploader;

import com.google.gson.Gson;
import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.TempFileInputStream;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.service.Service;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.transcribe.TranscribeClient;
import software.amazon.awssdk.services.transcribe.model.GetTranscriptionJobRequest;
import software.amazon.awssdk.services.transcribe.model.GetTranscriptionJobResponse;
import software.amazon.awssdk.services.transcribe.model.Media;
import software.amazon.awssdk.services.transcribe.model.StartTranscriptionJobRequest;
import software.amazon.awssdk.services.transcribe.model.StartTranscriptionJobResponse;
import software.amazon.awssdk.services.transcribe.model.TranscriptionJob;
import software.amazon.awssdk.services.transcribe.model.TranscriptionJobStatus;

public class AwsUploadTask extends DefaultUploadTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwsUploadTask.class);
    /**
     * Unique per task instance, so the S3 keys and the job name of concurrent tasks do not
     * collide.
     */
    private final String fileUUID = UUID.randomUUID().toString();
    /**
     * Field initializers run only after the superclass constructor has called createService, so
     * createService cannot use bucket or fileUUID.
     */
    private final String bucket = SystemConfigurations.tenant(getTenant()).getCloudBucket();
    /**
     * These clients are assigned inside createService during super(); giving them initializers
     * would overwrite the clients once the superclass constructor returns.
     */
    private S3AsyncClient asyncClient;
    private TranscribeClient transcribeClient;
    private S3Client s3Client;

    public AwsUploadTask(Tenant tenant, PartialContentModel contentModel) throws HSException {
        super(tenant, contentModel);
    }

    @Override
    public void createService() throws HSException {
        Region region = Region.of(SystemConfigurations.tenant(getTenant()).getSpeechHost());
        // The speech key must be "keyId:secret"; split(":") has to yield exactly two parts, so a
        // value with a second colon gives three parts and is rejected.
        String[] parts = SystemConfigurations.tenant(getTenant()).getSpeechKey().split(":");
        if (parts.length != 2) throw new HSRequestException("hs.badCredential");
        AwsBasicCredentials awsBasicCredentials = AwsBasicCredentials.create(parts[0], parts[1]);
        StaticCredentialsProvider credentials = StaticCredentialsProvider.create(awsBasicCredentials);
        try {
            asyncClient = S3AsyncClient.builder()
                    .region(region)
                    .credentialsProvider(credentials)
                    .build();
            transcribeClient = TranscribeClient
                    .builder()
                    .credentialsProvider(credentials)
                    .region(region)
                    .build();
            s3Client = S3Client
                    .builder()
                    .region(region)
                    .credentialsProvider(credentials)
                    .build();
        } catch (Exception e) {
            throw new HSRequestException("Unable to create aws clients");
        }
    }

    @Override
    public IndexStats callTask() {
        // The job writes its output to this name plus ".json" in the bucket, which is the key
        // transcribe reads and the finally block deletes.
        String transcribeUUID = "transcribe-" + fileUUID;
        try {
            uploadAudio();
            String transcript = transcribe(transcribeUUID);

            Gson gson = new Gson();
            AwsTranscript awsTranscript = gson.fromJson(transcript, AwsTranscript.class);
            // Only the first transcript is used; an empty list throws here and the task ends as
            // FAILED.
            Transcript t = awsTranscript.getResults().getTranscripts().get(0);

            PartialContentModel contentModel = getContentModel();
            contentModel.setContent(t.getTranscript());
            String id = getContentModel().getId();
            LOGGER.info("Speech to Text completed: " + id);

            ElasticSearch elasticSearch = new ElasticSearch(getTenant());
            elasticSearch.updateContentModel(contentModel);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // The finally block still runs before this FAILED result is returned.
            return update(IndexStats.STATE.FAILED);
        } finally {
            // The nested finally makes sure the clients close even if a delete throws; if the
            // audio delete throws, the transcript delete is skipped.
            try {
                deleteAudio(fileUUID);
                deleteAudio(transcribeUUID + ".json");
            } finally {
                asyncClient.close();
                transcribeClient.close();
                s3Client.close();
            }
        }
        // Reached only when no exception occurred above.
        return update(IndexStats.STATE.COMPLETED);
    }

    private void uploadAudio() throws HSModelException {
        String depotFile = getContentModel().getDepotFile();
        int rev = getContentModel().getRev();
        // The try block closes the temp stream only after join returns, so the temp file still
        // exists while the SDK reads it.
        try (TempFileInputStream stream = getContentStream(depotFile, rev)) {
            AsyncRequestBody body = AsyncRequestBody.fromFile(stream.getTmpFile());
            CompletableFuture<PutObjectResponse> responseFuture = asyncClient
                    .putObject(r -> r.bucket(bucket).key(fileUUID), body);
            // join blocks until the upload finishes and throws on failure; the catch below
            // rethrows that as HSModelException.
            PutObjectResponse response = responseFuture.join();
            LOGGER.info("PutResponse: " + response.toString());
        } catch (Exception e) {
            LOGGER.error("Unable to upload audio to aws: " + e.getLocalizedMessage());
            throw new HSModelException(e.getLocalizedMessage());
        }
    }

    /**
     * Names the job, points it at the uploaded object, and sets the tenant's language and this
     * bucket as the output location.
     */
    private String transcribe(String transcriptionJobName) throws HSException, InterruptedException {
        // ID and path to file
        Media myMedia = Media.builder()
                .mediaFileUri("s3://" + bucket + "/" + fileUUID)
                .build();

        StartTranscriptionJobRequest request = StartTranscriptionJobRequest.builder()
                .transcriptionJobName(transcriptionJobName)
                .languageCode(SystemConfigurations.tenant(getTenant()).getSpeechLang())
                .media(myMedia)
                .outputBucketName(bucket)
                .build();
        StartTranscriptionJobResponse jobResponse = transcribeClient.startTranscriptionJob(request);
        LOGGER.info("Creating transcription job: " + jobResponse.toString());

        GetTranscriptionJobRequest getJobRequest = GetTranscriptionJobRequest.builder()
                .transcriptionJobName(transcriptionJobName)
                .build();
        GetTranscriptionJobResponse getJobResponse = transcribeClient.getTranscriptionJob(getJobRequest);
        LOGGER.info("Waiting for transcription from aws: " + getJobResponse.toString());
        TranscriptionJob job = getJobResponse.transcriptionJob();

        // Polls every 10 seconds while the job is QUEUED or IN_PROGRESS; there is no timeout, so
        // the loop ends only on a status change or an interrupt.
        while (job.transcriptionJobStatus().equals(TranscriptionJobStatus.QUEUED)
                || job.transcriptionJobStatus().equals(TranscriptionJobStatus.IN_PROGRESS)) {
            Thread.sleep(10000);
            getJobResponse = transcribeClient.getTranscriptionJob(getJobRequest);
            job = getJobResponse.transcriptionJob();
        }

        // Only FAILED throws; any other final status goes on to read the output object.
        if (job.transcriptionJobStatus().equals(TranscriptionJobStatus.FAILED)) {
            throw new HSModelException("Transcription failed: " + job.failureReason());
        }

        // Reads the transcript from the key jobName + ".json" in the bucket given as
        // outputBucketName.
        GetObjectRequest transcriptionRequest = GetObjectRequest.builder()
                .key(transcriptionJobName + ".json")
                .bucket(bucket)
                .build();
        ResponseBytes<GetObjectResponse> objectBytes = s3Client.getObjectAsBytes(transcriptionRequest);
        return objectBytes.asUtf8String();
    }

    /**
     * Used for both the uploaded audio key and the transcript key.
     */
    private void deleteAudio(String key) {
        DeleteObjectRequest dor = DeleteObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .build();
        DeleteObjectResponse deleteResponse = s3Client.deleteObject(dor);
        LOGGER.info("Deleting object: " + key + " Status: " + deleteResponse.sdkHttpResponse());
    }

    /**
     * Builds a "path#rev" spec such as "//depot/a.wav#3" and asks for contents without a header
     * line, so the stream holds only the file bytes. The fetch goes through Service.retry. The
     * connection closes on return, but the stream belongs to the caller. Only a
     * TempFileInputStream is accepted, because the upload needs a file on disk.
     */
    public TempFileInputStream getContentStream(String depotFile, int rev) throws Exception {
        String fileRevision = depotFile + "#" + rev;
        List<IFileSpec> iFile = FileSpecBuilder.makeFileSpecList(fileRevision);
        GetFileContentsOptions opts = new GetFileContentsOptions();
        opts.setNoHeaderLine(true);
        try (CloseableConnection admin = ConnectionSession.getIndexConnection(getTenant())) {
            InputStream stream = Service.retry(() -> admin.getFileContents(iFile, opts));
            if (stream instanceof TempFileInputStream tempStream) {
                return tempStream;
            } else throw new Exception("Stream not a TempFileInputStream.");
        }
    }

    //Json data structure used for deserialization of AwsTranscript
    private static class AwsTranscript {
        /**
         * Gson fills these fields by matching JSON keys to field names; jobName, accountId and
         * status are parsed but never read.
         */
        private String jobName;
        private String accountId;
        private String status;
        private Results results;

        public Results getResults() {
            return results;
        }
    }

    private static class Results {
        List<Transcript> transcripts;
        List<Item> items;

        public List<Transcript> getTranscripts() {
            return transcripts;
        }
    }

    private static class Transcript {
        private String transcript;

        public String getTranscript() {
            return transcript;
        }
    }

    private static class Item {
        private String type;
        /**
         * The names start_time and end_time match the JSON keys exactly, since Gson maps keys to
         * field names by default.
         */
        private float start_time;
        private float end_time;
    }
}
