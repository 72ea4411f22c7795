/*
 * Publishes read-only capability listings: media and parser types from Apache Tika, per-category
 * format lists from the type classes, and two Markdown reference documents. routes loads the
 * default TikaConfig into the static config field before registering handlers. media, parse and
 * tikaDoc read that field, so they depend on routes having run first and fail on a null config
 * otherwise. The category handlers send lists through ReturnModel.ok, while thumbDoc and tikaDoc
 * assemble Markdown tables and send them through ctx.json.
 */
package com.telsalix.search.controller;

import com.telsalix.search.model.Capability;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.Role;
import com.telsalix.search.types.AudioTypes;
import com.telsalix.search.types.DigitalTypes;
import com.telsalix.search.types.ImageTypes;
import com.telsalix.search.types.VectorTypes;
import com.telsalix.search.types.VideoTypes;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapabilityController {

	private static final Logger LOGGER = LoggerFactory.getLogger(CapabilityController.class);

	/**
	 * Public, static and mutable; assigned in routes and read on every request by the Tika-backed
	 * handlers.
	 */
	public static TikaConfig config;
	
	/**
	 * One OpenAPI entry for each route registered in routes, all under the Capability tag.
	 */
	@OpenApis(
	    {
	        @OpenApi(
	        		summary = "Get media capabilities for P4 Search",
	    	        description = "Gets a list of media file formats that are supported by P4 Search.",
	    	        operationId = "media",
	    	        path = "/capability/media",
	    	        versions = { "v1.2", "v1.3", "v1.4"},
	    	        methods = HttpMethod.GET,
	    	        tags = {"Capability"},
	    	        responses = {
	    	                @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) })
	    	        }
				),
	        @OpenApi(
	        		summary = "Get parsing capabilities for P4 Search",
	    	        description = "Gets a list of parsing file formats that are supported by P4 Search.",
	    	        operationId = "parse",
	    	        path = "/capability/parse",
	    	        versions = { "v1.2", "v1.3", "v1.4"},
	    	        methods = HttpMethod.GET,
	    	        tags = {"Capability"},
	    	        responses = {
	    	                @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) })
	    	        }
				),
	        @OpenApi(
	        		summary = "Get image capabilities for P4 Search",
	    	        description = "Gets a list of image file formats that are supported by P4 Search.",
	    	        operationId = "image",
	    	        path = "/capability/image",
	    	        versions = { "v1.2", "v1.3", "v1.4"},
	    	        methods = HttpMethod.GET,
	    	        tags = {"Capability"},
	    	        responses = {
	    	                @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) })
	    	        }
				),
	        @OpenApi(
	        		summary = "Get video capabilities for P4 Search",
	    	        description = "Gets a list of video file formats that are supported by P4 Search.",
	    	        operationId = "video",
	    	        path = "/capability/video",
	    	        versions = { "v1.2", "v1.3", "v1.4"},
	    	        methods = HttpMethod.GET,
	    	        tags = {"Capability"},
	    	        responses = {
	    	                @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) })
	    	        }
				),
	        @OpenApi(
	        		summary = "Get audio capabilities for P4 Search",
	    	        description = "Gets a list of audio file formats that are supported by P4 Search.",
	    	        operationId = "audio",
	    	        path = "/capability/audio",
	    	        versions = { "v1.2", "v1.3", "v1.4"},
	    	        methods = HttpMethod.GET,
	    	        tags = {"Capability"},
	    	        responses = {
	    	                @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) })
	    	        }
				),
	        @OpenApi(
	        		summary = "Get vector capabilities for P4 Search",
	    	        description = "Gets a list of vector file formats that are supported by P4 Search.",
	    	        operationId = "vector",
	    	        path = "/capability/vector",
	    	        versions = { "v1.2", "v1.3", "v1.4"},
	    	        methods = HttpMethod.GET,
	    	        tags = {"Capability"},
	    	        responses = {
	    	                @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) })
	    	        }
				),
	        @OpenApi(
	        		summary = "Get digital capabilities for P4 Search",
	    	        description = "Gets a list of digital file formats that are supported by P4 Search.",
	    	        operationId = "digital",
	    	        path = "/capability/digital",
	    	        versions = { "v1.2", "v1.3", "v1.4"},
	    	        methods = HttpMethod.GET,
	    	        tags = {"Capability"},
	    	        responses = {
	    	                @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) })
	    	        }
				),
	        @OpenApi(
	        		summary = "Get thumbnail capabilities for P4 Search",
	    	        description = "Gets a list of file types that P4 Search can generate thumbnails for.",
	    	        operationId = "thumb",
	    	        path = "/capability/doc/thumb",
	    	        versions = { "v1.2", "v1.3", "v1.4"},
	    	        methods = HttpMethod.GET,
	    	        tags = {"Capability"},
	    	        responses = {
	    	                @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) })
	    	        }
				),
	        @OpenApi(
	        		summary = "Get Tika capabilities for P4 Search",
	    	        description = "Gets a list of Tika capabilities for P4 Search.",
	    	        operationId = "tika",
	    	        path = "/capability/doc/tika",
	    	        versions = { "v1.2", "v1.3", "v1.4"},
	    	        methods = HttpMethod.GET,
	    	        tags = {"Capability"},
	    	        responses = {
	    	                @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) })
	    	        }
				)
	    }
	)
	public static void routes() {
		LOGGER.info("Loading CapabilityController.");
		// The default configuration is loaded once here and shared by all requests; calling routes
		// again replaces it.
		config = TikaConfig.getDefaultConfig();

		// Every route is open to Role.ALL(). {ver} is a path parameter that none of the handlers
		// read, so any version string reaches the same handlers.
		ApiBuilder.path("api/{ver}/capability", () -> {
			ApiBuilder.get("media", CapabilityController::media, Role.ALL());
			ApiBuilder.get("parse", CapabilityController::parse, Role.ALL());
			ApiBuilder.get("image", CapabilityController::image, Role.ALL());
			ApiBuilder.get("video", CapabilityController::video, Role.ALL());
			ApiBuilder.get("audio", CapabilityController::audio, Role.ALL());
			ApiBuilder.get("vector", CapabilityController::vector, Role.ALL());
			ApiBuilder.get("digital", CapabilityController::digital, Role.ALL());
			ApiBuilder.get("doc/thumb", CapabilityController::thumbDoc, Role.ALL());
			ApiBuilder.get("doc/tika", CapabilityController::tikaDoc, Role.ALL());
		});
	}

	public static void media(final Context ctx) {
		MediaTypeRegistry registry = config.getMediaTypeRegistry();
		// Lists every type the registry knows, in the order getTypes returns them, with no sorting
		// (unlike the parser section of tikaDoc).
		List<String> list = registry.getTypes().stream().map(MediaType::toString).collect(Collectors.toList());
		ReturnModel.ok(list, ctx);
	}

	public static void parse(final Context ctx) {
		// The cast holds when the configured top-level parser is a CompositeParser, as with the
		// default configuration; any other parser type throws ClassCastException.
		CompositeParser parser =  (CompositeParser)config.getParser();
		// A fresh, empty ParseContext asks for the supported types without any per-parse settings.
		Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
		List<String> list = parsers.stream().map(MediaType::toString).collect(Collectors.toList());
		ReturnModel.ok(list, ctx);
	}

	public static void image(final Context ctx) {
		// The category handlers return Capability objects rather than strings, leaving
		// serialisation to ReturnModel.ok.
		List<Capability> list = ImageTypes.getCapabilities();
		ReturnModel.ok(list, ctx);
	}

	public static void video(final Context ctx) {
		List<Capability> list = VideoTypes.getCapabilities();
		ReturnModel.ok(list, ctx);
	}

	public static void audio(final Context ctx) {
		List<Capability> list = AudioTypes.getCapabilities();
		ReturnModel.ok(list, ctx);
	}

	public static void vector(final Context ctx) {
		List<Capability> list = VectorTypes.getCapabilities();
		ReturnModel.ok(list, ctx);
	}

	public static void digital(final Context ctx) {
		List<Capability> list = DigitalTypes.getCapabilities();
		ReturnModel.ok(list, ctx);
	}

	public static void thumbDoc(final Context ctx) {
		// Builds one Markdown document with an H2 section per category, each a pipe table.
		// docBasic rows sit under two-column headers and docFull rows under the four-column Vector
		// header, so changing a row method's column count needs the matching header changed too.
		StringBuffer sb = new StringBuffer();

		sb.append("# Capabilities\n");

		sb.append("\n## Digital\n");
		sb.append("| Extension | MIME type |\n");
		sb.append("| :-------- | :-------- |\n");
		// The newline after each row keeps every table row on its own line, which Markdown tables
		// require.
		for (Capability c : DigitalTypes.getCapabilities()) {
			sb.append(c.docBasic());
			sb.append("\n");
		}

		// Vector is the only section that uses docFull, which matches its extra Render and Texture
		// columns.
		sb.append("\n## Vector\n");
		sb.append("| Extension | MIME type | Render | Texture |\n");
		sb.append("| :-------- | :-------- | :-------- | :-------- |\n");
		for (Capability c : VectorTypes.getCapabilities()) {
			sb.append(c.docFull());
			sb.append("\n");
		}

		sb.append("\n## Audio\n");
		sb.append("| Extension | MIME type |\n");
		sb.append("| :-------- | :-------- |\n");
		for (Capability c : AudioTypes.getCapabilities()) {
			sb.append(c.docBasic());
			sb.append("\n");
		}

		sb.append("\n## Video\n");
		sb.append("| Extension | MIME type |\n");
		sb.append("| :-------- | :-------- |\n");
		for (Capability c : VideoTypes.getCapabilities()) {
			sb.append(c.docBasic());
			sb.append("\n");
		}

		sb.append("\n## Image\n");
		sb.append("| Extension | MIME type |\n");
		sb.append("| :-------- | :-------- |\n");
		for (Capability c : ImageTypes.getCapabilities()) {
			sb.append(c.docBasic());
			sb.append("\n");
		}

		// The Markdown string is handed to the JSON mapper, so the response is sent as JSON rather
		// than as Markdown text.
		ctx.json(sb.toString());
	}

	public static void tikaDoc(final Context ctx) {
		StringBuffer sb = new StringBuffer();

		sb.append("# Tika capabilities\n");

		sb.append("\n## Parseable content\n");
		sb.append("| MIME type |\n");
		sb.append("| :-------- |\n");
		CompositeParser parser =  (CompositeParser)config.getParser();
		Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
		// The set is copied into a list so it can be sorted. MediaType compares by its string
		// form, so rows come out in alphabetical order; for example, application/pdf comes before
		// text/plain.
		List<MediaType> parserList = new ArrayList<MediaType>(parsers);
		Collections.sort(parserList);
		for (MediaType c : parserList) {
			// Each row is a single-cell table row such as "|text/plain|".
			sb.append("|").append(c).append("|\n");
		}

		sb.append("\n## Detected media types\n");
		sb.append("| MIME type |\n");
		sb.append("| :-------- |\n");
		MediaTypeRegistry registry = config.getMediaTypeRegistry();
		// Unlike the parser section, detected types are written unsorted, in the order the
		// registry returns them.
		for (MediaType r : registry.getTypes()) {
			sb.append("|").append(r).append("|\n");
		}

		ctx.json(sb.toString());
	}
}
