/*
 * Builds the index document for one file revision. The constructor copies changelist and file-spec
 * fields and fetches the file's attributes. For revisions that are not deletes, are not empty and
 * are under the tenant sync limit, it then runs parseContentAndType. That step detects the MIME
 * type from the file header, applies the tenant type filter and downloads the full file to a temp
 * file. It generates or reuses a thumbnail, then fills content by OCR, by speech transcription or
 * by a timed Tika parse. The transient fields hold the connection, the file spec, the attributes
 * and the working state used during construction.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.TempFileInputStream;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.indexer.TikaParser;
import com.telsalix.search.indexer.journal.JnlChangelist;
import com.telsalix.search.model.service.OcrFactory;
import com.telsalix.search.model.service.SpeechFactory;
import com.telsalix.search.model.service.TagModel;
import com.telsalix.search.model.service.TranscriptModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.preview.video.FFmpegUtils;
import com.telsalix.search.service.Service;
import com.telsalix.search.types.Category;
import com.telsalix.search.types.DigitalTypes;
import com.telsalix.search.types.Mime;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.exception.ZeroByteFileException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.TaggedSAXException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;

/**
 * Index model for assets
 */
@SuppressWarnings("WeakerAccess")
public class AssetModel extends PartialAssetModel implements IDataModel {

	private static final Logger LOGGER = LoggerFactory.getLogger(AssetModel.class);

	private long change; //change id
	private long date; // modified date
	private String user; // modified author
	private long fileSize; // file size
	private String digest; // tracking changes in file
	private String fileType; // Perforce filetype
	private String contentType; // detected mime type
	/**
	 * Filled only after a Tika parse finishes within the timeout. It stays null for skipped files,
	 * for timeouts and for the OCR and speech paths.
	 */
	private Map<String, String> metadata; // if body indexed, Tika metadata
	private GpsModel gps; // if body indexed, Tika GPS tags

	//temp
	private transient CloseableConnection p4;
	/**
	 * Transient fields are excluded from Java serialization. They exist only to carry working
	 * state through the constructor's processing.
	 */
	private transient IExtendedFileSpec file;
	private transient Map<String, byte[]> attributes;
	private transient String content;
	/**
	 * When true, generateThumb ignores stored blur, thumb and preview attributes and renders a
	 * fresh thumbnail from the temp file.
	 */
	private transient boolean force;

	public AssetModel(Tenant tenant, CloseableConnection p4, JnlChangelist changelist, IExtendedFileSpec file, boolean force) throws P4JavaException, HSException, HSIndexException {
		super(tenant, file);
		this.force = force;
		change = changelist.getId();
		date = changelist.getTime();
		user = changelist.getUsername();
		fileSize = file.getFileSize();
		digest = file.getDigest();
		String fileTypeRaw = file.getFileType();
		// Falls back to the head type when the spec carries no file type.
		fileType = (null != fileTypeRaw) ? fileTypeRaw : file.getHeadType();
		this.p4 = p4;
		this.file = file;
		// Fetched for every action, including deletes. generateThumb and reuseAttributes later
		// read and extend this map.
		attributes = P4JavaHelper.fetchAllAttributes(p4, file);
		// Starts with an empty list, so a file that gets no thumbnail tags still has a non-null
		// detected list.
		setDetected(new ArrayList<>());

		// Delete, move-delete and purge revisions stop here with only the changelist and spec
		// fields set: no content type, thumbnail or content.
		switch (_getActionType()) {
			case DELETE:
			case MOVE_DELETE:
			case PURGE:
				return;
			default:
				//continue below
		}

		// A zero-byte file skips the header read and parsing, so contentType stays null.
		if (fileSize == 0) {
			return;
		}

		long maxSyncSize = SystemConfigurations.tenant(getTenant()).getSyncMaxFileSize();
		// The comparison is strict: with a 100 MB limit, a 100 MB file is skipped, not parsed.
		if (maxSyncSize > fileSize) {
			parseContentAndType();
		} else {
			LOGGER.warn("Skipping content; Sync max file size exceeded (" + fileSize + ">" + maxSyncSize + "): " + getId());
		}
	}

	public long getChange() {
		return change;
	}

	public long getDate() {
		return date;
	}

	public String getFileType() {
		return fileType;
	}

	public String getUser() {
		return user;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getDigest() {
		return digest;
	}

	public String getContentType() {
		return contentType;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public GpsModel getGps() {
		return gps;
	}

	protected IExtendedFileSpec _getFile() {
		return file;
	}

	public String _getContent() {
		return content;
	}

	/**
	 * Get full file contents
	 *
	 * @return inStream of file
	 * @throws Exception
	 */
	private TempFileInputStream readContentStream() throws Exception {
		GetFileContentsOptions opts = new GetFileContentsOptions();
		// Without the header line, the stream holds only the raw file bytes.
		opts.setNoHeaderLine(true);

		InputStream stream = Service.retry(() -> p4.getFileContents(Collections.singletonList(file), opts));
		// Callers need getTmpFile() for thumbnails, OCR and speech, so any other stream type is
		// rejected.
		if (stream instanceof TempFileInputStream tfis) {
			return tfis;
		} else {
			throw new Exception("Stream not a TempFileInputStream.");
		}
	}

	/**
	 * Get MIME TYPE
	 *
	 * @param bufIn
	 * 		buffered InputStream
	 * @param fileName
	 * 		name of file
	 * @return Mime type
	 * @throws IOException
	 * 		excpetion
	 */
	public static Mime detectType(BufferedInputStream bufIn, String fileName) throws IOException {
		AutoDetectParser parser = TikaParser.getInstance();
		Metadata metadata = new Metadata();
		metadata.set("resourceName", fileName);

		// The first detection uses only the file name, with a null stream. A strong type from the
		// name is returned without reading any bytes.
		MediaType mediaType = parser.getDetector().detect(null, metadata);
		String mimeStr = mediaType.getBaseType().toString();
		Mime extMime = Mime.build(mimeStr);

		if (extMime.isStrongType()) {
			return extMime;
		}

		// The second detection sniffs the header bytes. A strong subtype from the content beats
		// one from the name, and if neither is strong, Mime.pickOne chooses.
		mediaType = parser.getDetector().detect(bufIn, metadata);
		mimeStr = mediaType.getBaseType().toString();
		Mime contentMime = Mime.build(mimeStr);

		if (contentMime.isStrongSubtype()) {
			return contentMime;
		}

		if (extMime.isStrongSubtype()) {
			return extMime;
		}

		return Mime.pickOne(contentMime, extMime);
	}

	/**
	 * Parse content and mime type
	 */
	private void parseContentAndType() {
		AutoDetectParser parser = TikaParser.getInstance();
		Metadata metadata = new Metadata();
		// Supplies the file name so that Tika can use the extension during the body parse.
		metadata.set("resourceName", getFileName());

		// Declared outside the try so that a failure after getHeaderType succeeds, such as a
		// failed filter lookup, still leaves a type to continue with.
		ContentType type = null;
		try {
			type = getHeaderType();

			FilterTypesModel types = SystemConfigurations.tenant(getTenant()).getTypeFilter();
			try{
				// A type the tenant filter rejects returns before the full download. contentType
				// has already been set by getHeaderType.
				if (!types.isEnabled(type)) {
					LOGGER.info("Type filter does not include: " + getId());
					return;
				}
			}catch (HSModelException e){
				LOGGER.warn(e.getLocalizedMessage()+" file: "+getId());
				return;
			}

		} catch (Exception e) {
			LOGGER.error("Unable to get header: " + e.getLocalizedMessage(), e);
			// Processing stops only if the header detection itself failed. Other errors in the
			// block are logged and processing continues.
			if (type == null) {
				return;
			}
		}

		// Try-with-resources closes the temp stream on every early return below.
		try (TempFileInputStream stream = readContentStream()) {
			// The thumbnail is generated before the index-content check, so thumbnails are still
			// produced when content indexing is off.
			generateThumb(stream.getTmpFile(), type);

			if (!SystemConfigurations.tenant(getTenant()).getIndexContent()) {
				return;
			}
			//supported vector check
			if (Category.VECTOR == type.getCategory()) {
				return;
			}

			//if OCR possible image
			if (isTextImage(type.getCategory())) {
				LOGGER.info("OCR scanning image...");
				content = scanWithOCR(stream.getTmpFile());
				if (!StringUtils.isEmpty(content)) {
					return;
				}
			}

			//if video or audio...
			if (Category.VIDEO == type.getCategory() || Category.AUDIO == type.getCategory()) {
				// Audio and video always return after speech scanning, even when the transcript is
				// null.
				content = scanForSpeech(stream.getTmpFile());
				return;
			}

			/*
			 * PARSE BODY
			 */
			try {
				// Earlier steps read the temp file by path, not this stream, so Tika starts at the
				// first byte.
				BufferedInputStream bufIn = new BufferedInputStream(stream);
				parseWithTimeout(parser, bufIn, metadata);
			} catch (ZeroByteFileException e) {
				LOGGER.warn("Tika: (empty file): " + getId());
			} catch (TaggedSAXException e) {
				LOGGER.warn("Tika TaggedSAXException: (Tika size limit reached): " + getId());
			} catch (Exception e) {
				// Catches a write-limit overflow that arrives as a plain exception message rather
				// than as a TaggedSAXException.
				if (e.getMessage() != null && e.getMessage().contains("Your document contained more than")) {
					LOGGER.warn("Tika Exception: (Tika size limit reached): " + getId());
				} else {
					LOGGER.warn("Tika error - Unable to index content: " + getId(), e);
				}
			}

			//if body empty, try to index as scanned
			if (Category.DIGITAL == type.getCategory() && StringUtils.isEmpty(content)) {
				// only PDF is scanned with OCR
				if (DigitalTypes._PDF == DigitalTypes.parse(type)) {
					content = scanWithOCR(stream.getTmpFile());
				}
			}

		} catch (Exception e) {
			// All failures are logged and swallowed, so the model is still indexed with whatever
			// fields were set.
			LOGGER.error("Unable to get content: " + e.getLocalizedMessage(), e);
		}
	}

	private ContentType getHeaderType() throws Exception {
		// Only the header bytes are used for type sniffing; the full file is downloaded later, and
		// only if the filter passes.
		ByteBuffer header = P4JavaHelper.readContentHeaderStream(p4, file);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(header.array());
		BufferedInputStream bufIn = new BufferedInputStream(inputStream);

		Mime mime = detectType(bufIn, getFileName());
		String ext = FilenameUtils.getExtension(getDepotFile());
		// contentType is set here as a side effect, even if the type filter later rejects the
		// file.
		this.contentType = mime.toString();

		return new ContentType(mime, ext);
	}

	private boolean isTextImage(Category category) {
		// Each detected tag is compared, via TagModel.contains, against these three labels at 0.8.
		List<TagModel> textOcr = new ArrayList<>();
		textOcr.add(new TagModel("text", 0.8f));
		textOcr.add(new TagModel("Handwriting", 0.8f));
		textOcr.add(new TagModel("Document", 0.8f));

		// Non-image categories never use OCR through this path.
		if (category != Category.IMAGE) {
			return false;
		} else if (getDetected() == null) {
			return false;
		}

		for (TagModel t : getDetected()) {
			for (TagModel match : textOcr) {
				if (t.contains(match)) {
					return true;
				}
			}
		}

		return false;
	}

	private String scanWithOCR(File tempFile) {
		// Without a successful license state, the method returns an empty string rather than null.
		if (ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()) {
			return "";
		}
		LOGGER.info("OCR scanning PDF...");
		try (InputStream image = FileUtils.openInputStream(tempFile)) {
			OcrFactory ocr = new OcrFactory(getTenant());
			LOGGER.info("OCR detection service on file: " + getDepotFile());
			List<TagModel> tags = ocr.fetch(image);
			LOGGER.info("... found " + tags.size() + "tag(s) on file: " + getDepotFile());
			// Tags are joined with single spaces, so tags "Invoice" and "Total" give "Invoice
			// Total".
			return tags.stream().map(TagModel::getTag).collect(Collectors.joining(" "));
		} catch (Exception e) {
			LOGGER.warn("Unable to scan OCR: " + e.getMessage());
			// Errors return null. Callers check the result with StringUtils.isEmpty, so null
			// behaves like no text.
			return null;
		}
	}

	private String scanForSpeech(File tempFile) {
		if (ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()) {
			return "";
		}
		LOGGER.info("Scanning for speech...");
		try (AudioInputStream audio = FFmpegUtils.sampleAudio(tempFile)) {
			SpeechFactory speech = new SpeechFactory(getTenant());
			LOGGER.info("Speech detection service on file: " + getDepotFile());

			float audioOffloadLimit = SystemConfigurations.tenant(getTenant()).getAudioLimit();
			// Audio over the tenant limit is uploaded as a PartialContentModel for this path and
			// revision, and no transcript is returned now.
			if(FFmpegUtils.longAudioLength(audio, audioOffloadLimit)){
				LOGGER.info("Audio file longer than limit.");
				PartialContentModel partialContentModel = new PartialContentModel(getTenant(), getDepotFile(), getRev());
				speech.upload(partialContentModel);
				return null;
			}

			// Shorter audio is transcribed in this call.
			TranscriptModel transcript = speech.fetchContent(audio);

			if (transcript == null) {
				LOGGER.info("... no speech found on file: " + getDepotFile());
				return null;
			} else {
				LOGGER.info("... read transcript on file: " + getDepotFile());
				return transcript.getTranscript();
			}
		} catch (Exception e) {
			LOGGER.warn("Unable to scan for Speech: " + e.getLocalizedMessage(), e);
			return null;
		}
	}

	private void parseWithTimeout(AutoDetectParser parser, BufferedInputStream bufIn, Metadata tikaMeta) throws Exception {
		long maxFileSize = SystemConfigurations.tenant(getTenant()).getTikaMaxFileSize();
		// The check is strict: a file exactly at the Tika limit is still parsed.
		if(fileSize>maxFileSize){
			LOGGER.warn("Skipping parse; Tika max file size exceeded (" + fileSize + ">" + maxFileSize + "): " + getId());
			return;
		}

		long timeout = SystemConfigurations.tenant(getTenant()).getParseTimeout();

		// Parsing runs on its own thread so that future.get can give up after the timeout.
		// shutdownNow in the finally block interrupts the worker in every case.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<String> future = executor.submit(() -> {
			TesseractOCRConfig config = new TesseractOCRConfig();
			boolean tess = SystemConfigurations.tenant(getTenant()).getTesseract();
			// Tika's built-in Tesseract OCR is skipped unless the tenant enables it.
			config.setSkipOcr(!tess);
			ParseContext context = new ParseContext();
			context.set(TesseractOCRConfig.class, config);

			LOGGER.debug("Started Tika parser: " + getId());
			// If the text exceeds tikaWriteLimit, the handler throws. The exception reaches
			// parseContentAndType wrapped in ExecutionException, whose message includes the
			// cause's text.
			org.xml.sax.ContentHandler handler = new BodyContentHandler(tikaWriteLimit());
			parser.parse(bufIn, handler, tikaMeta, context);
			LOGGER.debug("Finished Tika parser: " + getId());
			return handler.toString();
		});
		try {
			// The timeout is in milliseconds. The metadata map and gps are built only after a
			// result arrives, so a timeout leaves both null.
			content = future.get(timeout, TimeUnit.MILLISECONDS);
			metadata = new HashMap<>();
			for (String key : tikaMeta.names()) {
				String value = tikaMeta.get(key);
				// The length is counted in characters. A value over 1024 is dropped rather than
				// truncated.
				if (value.length() > 1024) {
					LOGGER.warn("Tika metadata field exceeds 1024 bytes: " + key);
				} else {
					metadata.put(key, value);
				}
			}
			gps = GpsModel.build(metadata);
		} catch (TimeoutException e) {
			LOGGER.warn("Tika Timeout Exception - exceeded " + timeout + "ms.");
			// cancel(true) interrupts the parser thread. content keeps its previous value.
			future.cancel(true);
		} finally {
			executor.shutdownNow();
		}
	}

	private int tikaWriteLimit() throws HSException {
		//total amount of data to write (text) to string
		//VALUE -1 DISABLES
		//if limit is above max int, disable the limit
		long maxFileSize = SystemConfigurations.tenant(getTenant()).getTikaMaxFileSize();
		// For example, 3,000,000,000 becomes -1, which means no write limit, while 10,000,000 is
		// passed through as the character limit.
		if(maxFileSize>Integer.MAX_VALUE){
			maxFileSize = -1;
		}
		return (int) maxFileSize;
	}

	private void generateThumb(File tempFile, ContentType type) throws HSException {
		// Without a successful license state, no thumbnail is made and no attributes are saved.
		if (ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()) {
			//over limit or invalid
			return;
		}

		if (!SystemConfigurations.tenant(getTenant()).getImageThumbnail()) {
			return;
		}

		// Unknown text, unknown MIME and non-previewable categories skip thumbnails. No tags are
		// detected for them, so image OCR is never triggered.
		if (Category.UNKNOWN_TEXT.equals(type.getCategory())) {
			LOGGER.debug("Unknown TEXT type: " + contentType);
			return;
		}

		if (Category.UNKNOWN.equals(type.getCategory())) {
			LOGGER.debug("Unknown MIME type: " + contentType);
			return;
		}

		if (!type.getCategory().supportsPreview()) {
			LOGGER.debug("Type not supported: " + type);
			return;
		}

		//check existing attributes
		try {
			// Stored attributes are reused only when all three keys exist and force is off. If
			// reading them throws IOException, thumbnail handling stops.
			if (attributes.containsKey("blur") && attributes.containsKey("thumb") && attributes.containsKey("preview") && !force) {
				LOGGER.info("Skipping thumb generation, already exits for: " + file);
				reuseAttributes();
				return;
			}
		} catch (IOException e) {
			LOGGER.warn("Unable to use attributes for thumb: " + file, e);
			return;
		}

		ThumbModel thumb;
		try {
			// When only a preview is stored, the thumbnail is rebuilt from its bytes and the
			// stored dimensions. Otherwise it is rendered from the temp file.
			if (attributes.containsKey("preview") && !force) {
				addDimensionData(attributes);
				thumb = new ThumbModel(getTenant(), attributes.get("preview"), getDimension(), file);
			} else {
				thumb = new ThumbModel(getTenant(), tempFile, file, type);
			}

			// A queued or unsupported thumbnail returns before dimensions, blur, tags or
			// attributes are set or saved.
			if (thumb.isQueued()) {
				LOGGER.info("Thumbnail sent for rendering: " + file);
				return;
			} else if (!thumb.isSupported()) {
				LOGGER.info("Thumbnail not supported for: " + file);
				return;
			}
		} catch (Exception e) {
			LOGGER.warn("Unable to create thumb for: " + file, e);
			return;
		}

		setDimension(thumb.getPixelModel());
		addBlur(thumb);
		addAttributes(attributes);

		//check if there is auto tagging potential
		switch (type.getCategory()) {
			case IMAGE:
			case VIDEO:
			case VECTOR:
			case DIGITAL:
			case HEIC:
				setDetected(thumb.getTags());
				addDetectedToAttributes(thumb.getTags());
				addCustomAttributes(attributes);
				break;
			default:
				//continue
		}

		try {
			// On a branch, the values stay on the model but are not written back to the file's
			// attributes.
			if (FileAction.BRANCH.equals(_getActionType())) {
				LOGGER.info("Skipping adding attributes to Perforce for BRANCH action.");
				return;
			}
			P4JavaHelper.saveAttributes(p4, file, thumb);
		} catch (Exception e) {
			// Failures to save attributes are only logged; indexing continues.
			LOGGER.warn(e.getLocalizedMessage());
		}
	}

	/**
	 * Reuse existing Perforce attributes
	 * @throws IOException
	 *      error
	 */
	private void reuseAttributes() throws IOException {
		// When blur_size is missing, it is computed from the stored thumb image, so a 128 by 96
		// thumbnail gives "128x96".
		setBlur(readBlur(attributes));
		if (attributes.containsKey("blur_size")) {
			setBlurSize(readBlurSize(attributes));
		} else {
			LOGGER.info("...calculation blurSize using 'thumb' attribute.");
			byte[] bytes = attributes.get("thumb");
			InputStream stream = new ByteArrayInputStream(bytes);
			BufferedImage imgThumb = ImageIO.read(stream);
			int w = imgThumb.getWidth();
			int h = imgThumb.getHeight();
			setBlurSize(w + "x" + h);
			LOGGER.info("...blurSize: " + getBlurSize());
		}
		addAttributes(attributes);
		addCustomAttributes(attributes);

		// Add Auto Tags
		setDetected(readAutoTags(attributes));
		addExistingDetected(attributes);
	}

	private String readBlur(Map<String, byte[]> attributes) {
		// new String(byte[]) decodes with the platform default charset.
		return new String(attributes.get("blur"));
	}

	private String readBlurSize(Map<String, byte[]> attributes) {
		return new String(attributes.get("blur_size"));
	}

	/**
	 * Read auto tags from existing attributes
	 *
	 * @param attributes
	 * 		existing attributes
	 * @return auto tags
	 */
	private List<TagModel> readAutoTags(Map<String, byte[]> attributes) {
		List<TagModel> list = new ArrayList<>();
		for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
			String key = entry.getKey();
			// Keys with this prefix match those built by AttributeModel's single-string
			// constructor. Each restored tag gets confidence 1.0.
			if (key.startsWith("dam_autotag_")) {
				String value = new String(entry.getValue());
				list.add(new TagModel(value, 1.0f));
				LOGGER.debug("readAutoTags: " + value);
			}
		}
		return list;
	}
}
