package com.telsalix.p4java.impl.mapbased.rpc.func.client;

import com.telsalix.p4java.Log;
import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.env.PerforceEnvironment;
import com.telsalix.p4java.impl.mapbased.rpc.RpcServer;
import com.telsalix.p4java.impl.mapbased.rpc.connection.RpcConnection;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for system-ignore file handling.<br />
 * All logic needed to evaluate file system-ignoring should go here.<br />
 * Includes logic for building the env-var name from user input, resolving P4CONFIG and P4ENVIRO file paths, and
 * evaluating whether a given path is protected from logging to server.
 *
 * Implements the protection logic, supporting both name-based and path-based rules (including '~' home expansion).
 *
 * System-ignore value format:
 *
 * P4_<P4PORT>_SYSTEMIGNORE - environment variable with the following (semicolon-delimited) entries:<br>
 *   - $none         Don't ignore any system file<br>
 *   - $defaults     The following special entries<br>
 *   - $P4CONFIG     Ignore files defined by P4CONFIG<br>
 *   - $P4ENVIRO     Ignore user's P4ENVIRO file<br>
 *   - <files>       Specific file names or paths to ignore<br>
 */
public final class SystemIgnoreHelper {

	public static final String SYSTEMIGNORE_ENV_PREFIX = "P4_";
	public static final String SYSTEMIGNORE_ENV_SUFFIX = "_SYSTEMIGNORE";
	public static final String P4CONFIG_ENV_VAR = "P4CONFIG";
	public static final String P4ENVIRO_ENV_VAR = "P4ENVIRO";

	private static final String TOKEN_DEFAULTS = "$defaults";
	private static final String TOKEN_NONE = "$none";
	private static final String TOKEN_P4CONFIG = "$P4CONFIG";
	private static final String TOKEN_P4ENVIRO = "$P4ENVIRO";
	private static final String TOKEN_HOME = "$home";

	private static final String[] DEFAULT_IGNORE_NAMES = {
		".p4config", "p4config.txt", ".p4enviro", "p4enviro.txt"
	};

	/**
	 * This is decided once when the class loads. Every path and name comparison then follows it.
	 */
	private static final boolean CASE_INSENSITIVE =
		System.getProperty("os.name", "").toLowerCase().contains("win");

	private SystemIgnoreHelper() {
	}

	/**
	 * Returns true if the given file path is protected (must not be logged to server).
	 * Applies default protections, plus any rules from system environment variables.
	 */
	public static boolean isProtected(@Nonnull String path, @Nonnull RpcServer server, @Nullable RpcConnection rpcConnection) {
		return isProtected(path, server, rpcConnection, null);
	}

	/**
	 * Returns true if the given file path is protected (must not be logged to server).
	 * <br />
	 * Evaluates system-ignore rules in order. Later rules override earlier ones.
	 * Default rules always protect the server's trust/tickets files.
	 *
	 * @param path file path to evaluate (original case/slashes, may be relative or contain {@code ~})
	 * @param server the rpc server providing trust/ticket file paths (tests can pass null)
	 * @param rpcConnection the connection used to build the environment variable name (tests can pass null)
	 * @param systemIgnoreValue raw value used instead of reading environment/system property (tests use non-null; may be empty)
	 */
	static boolean isProtected(@Nonnull String path, @Nullable RpcServer server, @Nullable RpcConnection rpcConnection, @Nullable String systemIgnoreValue) {
		String candidate = canonicalize(path);
		if (candidate == null) {
			// A null or empty path, or one that cannot be resolved, is never protected.
			return false;
		}

		// Trust and tickets files are always protected, regardless of system-ignore configuration.
		if (server != null) {
			// This check runs before any rule is evaluated, so no exclusion entry in the
			// system-ignore value can remove protection from the trust or tickets file.
			if (samePath(candidate, server.getTrustFilePath()) || samePath(candidate, server.getTicketsFilePath())) {
				return true;
			}
		}

		String baseName = baseName(candidate);
		boolean blocked = false;
		// When a value is supplied, evaluate it directly; otherwise read from the environment.
		List<IgnoreRule> rules = systemIgnoreValue != null ? buildIgnoreRules(null, systemIgnoreValue) : buildIgnoreRules(server, readSystemIgnoreValue(rpcConnection));
		for (IgnoreRule rule : rules) {
			// Rules are applied in order and the last matching rule decides, so "a;!a" leaves a
			// file unprotected and "!a;a" protects it. A path rule matches only the exact
			// canonical path, never files beneath it.
			boolean hit = rule.byName ? equalsPath(baseName, rule.value) : equalsPath(candidate, rule.value);
			if (hit) {
				blocked = !rule.exclude;
			}
		}
		return blocked;
	}

	/**
	 * Parses a raw {@code P4_*_SYSTEMIGNORE} value (semicolon-delimited rules) into an ordered rule list.
	 */
	private static List<IgnoreRule> buildIgnoreRules(@Nullable RpcServer server, @Nullable String raw) {
		List<IgnoreRule> rules = new ArrayList<>();
		// No variable is specified, so use $defaults.
		String[] entries = (raw == null || raw.trim().isEmpty())
						? new String[] {TOKEN_DEFAULTS}
						: raw.split(";");
		for (String rawEntry : entries) {
			String entry = rawEntry.trim();
			if (entry.isEmpty()) {
				continue;
			}

			boolean exclude = false;
			// A leading "!" or "-" turns any entry into an exclusion, including tokens:
			// "!$defaults" adds the default rules as exclusions. A bare "!" or "-" is ignored.
			if (entry.startsWith("!") || entry.startsWith("-")) {
				exclude = true;
				entry = entry.substring(1).trim();
				if (entry.isEmpty()) {
					continue;
				}
			}

			if (entry.equalsIgnoreCase(TOKEN_NONE)) {
				// $none discards only the rules built so far. Entries after it still add rules, so
				// "$none;foo" protects just foo.
				rules.clear();
			} else if (entry.equalsIgnoreCase(TOKEN_DEFAULTS)) {
				addDefaults(rules, server, exclude);
			} else if (entry.equalsIgnoreCase(TOKEN_P4CONFIG)) {
				addPath(rules, resolveP4ConfigFile(server), exclude);
			} else if (entry.equalsIgnoreCase(TOKEN_P4ENVIRO)) {
				addPath(rules, resolveP4EnviroFile(), exclude);
			} else if (entry.equals("~") || entry.equalsIgnoreCase(TOKEN_HOME)) {
				// This matches only the home directory's own path. Files inside it are not
				// covered, because path rules compare whole paths.
				addPath(rules, homeDir(), exclude);
			} else {
				String expanded = expandLeadingHome(entry);
				// Entries without a '/' or '\' become name rules, which match that file name in
				// any directory. For example, "secret.txt" matches both a/secret.txt and
				// b/c/secret.txt.
				if (looksLikePath(expanded)) {
					addPath(rules, expanded, exclude);
				} else {
					// Name rules are kept as written, neither canonicalized nor trimmed of
					// separators, and are compared against the candidate's last path segment.
					rules.add(new IgnoreRule(true, expanded, exclude));
				}
			}
		}
		return rules;
	}

	/**
	 * Adds default rules:
	 *   .p4config, p4config.txt, .p4enviro, p4enviro.txt are added
	 *   P4CONFIG and P4ENVIRO environment vars are resolved and their files added
	*/
	private static void addDefaults(List<IgnoreRule> rules, RpcServer server, boolean exclude) {
		for (String name : DEFAULT_IGNORE_NAMES) {
			rules.add(new IgnoreRule(true, name, exclude));
		}
		addPath(rules, resolveP4ConfigFile(server), exclude);
		addPath(rules, resolveP4EnviroFile(), exclude);
	}

	/**
	 * Adds a path rule and canonicalizes it.
	 * @param rules rule list being built
	 * @param path path to add
	 * @param exclude whether the rule is an exclusion (undo protection)
	 */
	private static void addPath(List<IgnoreRule> rules, String path, boolean exclude) {
		String canonical = canonicalize(path);
		// Null or unresolvable paths are dropped silently, so a token whose file cannot be found
		// contributes no rule.
		if (canonical != null) {
			rules.add(new IgnoreRule(false, canonical, exclude));
		}
	}

	/**
	 * Reads the system-ignore value for the connection from environment variable or system property.
	 *
	 * @param rpcConnection the connection used to build the environment variable name
	 * @return the system-ignore value, or null if not set
	 */
	@Nullable
	private static String readSystemIgnoreValue(@Nullable RpcConnection rpcConnection) {
		// A null connection gives a null value, which buildIgnoreRules treats as "$defaults".
		if (rpcConnection == null) {
			return null;
		}

		String name = buildSystemIgnoreEnvVarName(rpcConnection);
		String value = System.getenv(name);
		// The environment variable takes precedence. The system property is consulted only when
		// the variable is unset.
		if (value == null) {
			value = System.getProperty(name);
		}
		return value;
	}

	/**
	 * Constructs the system-ignore environment variable name for the given RPC connection:
	 * <p>
	 * {@code P4_<HOST>_<PORT>_SYSTEMIGNORE}
	 * <br><br>
	 * Host name and port number are extracted from the RpcConnection object.
	 * Port number is sanitized by converting to uppercase and replacing non-alphanumeric characters with underscores,
	 * then suffixed with "_SYSTEMIGNORE"
	 * <br><br>
	 * Example P4PORT=server.local:1667 gives: {@code P4_SERVER_LOCAL_1667_SYSTEMIGNORE}
	 * <br><br>
	 * SSL prefix example P4PORT=ssl:192.168.0.87:1667 gives: {@code P4_SSL_192_168_0_87_1667_SYSTEMIGNORE}
	 *
	 * @param rpcConnection the RPC connection used to determine the server:port.<br>
	 * If the RpcConnection is marked as SSL, an "ssl:" prefix is added so that it's possible to differentiate from a non-SSL port.
	 *
	 * @return the constructed system-ignore environment variable name
	 */
	public static String buildSystemIgnoreEnvVarName(@Nonnull RpcConnection rpcConnection) {
		// Get host name and port number.
		String portStr = (rpcConnection.isSecure() ? "ssl:" : "") + rpcConnection.getHostName() + ":" + rpcConnection.getHostPort();

		// Sanitize the value for use in an environment-variable name.
		portStr = sanitizePortForEnvVar(portStr);

		// Formulate the environment variable name.
		return SYSTEMIGNORE_ENV_PREFIX + portStr + SYSTEMIGNORE_ENV_SUFFIX;
	}

	/**
	 * Sanitize the given port string to be compliant with environment variable naming rules.
	 * <ul>
	 *   <li>Converts all characters to uppercase (A-Z)
	 *   <li>Replaces any invalid characters (anything not A-Z or 0-9) with underscores ('_')
	 * </ul>
	 * The details of valid and invalid characters in environment variable names can vary slightly across different systems,
	 * but the following are generally safe and widely accepted:
	 *   - all upper-case letters (A-Z)<br>
	 *   - All digits (0-9)<br>
	 *<br>
	 *   - All other characters, including the ':' separator, are invalid and must be replaced with underscores.<br>
	 * @param portStr the port string to sanitize
	 * @return the sanitized port string
	 */
	public static String sanitizePortForEnvVar(@Nonnull String portStr) {
		return portStr.toUpperCase().replaceAll("[^A-Z0-9]", "_");
	}

	/**
	 * Resolves the absolute path of the P4CONFIG config file, walking up from the current client's root directory.
	 *
	 * <p>Fetches the {@code P4CONFIG} environment variable, gets the current client's root
	 * directory from the server, then walks from the root up to the filesystem root looking
	 * for the config file. Returns the path of the first match, or null if not found.
	 *
	 * @return absolute path to the config file found going upward from the client root, or null
	 */
	@Nullable
	public static String resolveP4ConfigFile(@Nonnull RpcServer server) {
		String p4ConfigName = System.getenv(P4CONFIG_ENV_VAR);
		// With P4CONFIG unset, this returns null, and addPath then adds no rule.
		if (p4ConfigName == null || p4ConfigName.isEmpty()) {
			return null;
		}

		try {
			IClient client = server.getCurrentClient();
			if (client == null) {
				return null;
			}

			String clientRoot = client.getRoot();
			if (clientRoot == null || clientRoot.isEmpty()) {
				return null;
			}

			// Walk from client root up to filesystem root, returning the first config file found
			File dir = new File(clientRoot);
			// The search stops at the first match, so a config file in the client root wins over
			// one in any ancestor. getParentFile returns null past the filesystem root, which ends
			// the loop.
			while (dir != null) {
				File candidate = new File(dir, p4ConfigName);
				if (candidate.isFile()) {
					return candidate.getAbsolutePath();
				}
				dir = dir.getParentFile();
			}
		} catch (Exception e) {
			Log.warn("SystemIgnoreHelper: unable to resolve P4CONFIG file path: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Resolves the path of the P4ENVIRO config file.
	 *
	 * @return the P4ENVIRO file path as given by {@link PerforceEnvironment#getP4Enviro()}
	 */
	@Nonnull
	public static String resolveP4EnviroFile() {
		return PerforceEnvironment.getP4Enviro();
	}

	/**
	 * Expands a leading {@code ~} or {@code $home} (case-insensitive) to the user home directory.
	 * Other entries pass through unchanged.
	 */
	private static String expandLeadingHome(String entry) {
		// Only "~" alone or followed by a separator is expanded. A form like "~name" passes
		// through unchanged.
		if (entry.equals("~") || entry.startsWith("~/") || entry.startsWith("~\\")) {
			return homeDir() + entry.substring(1);
		}
		// The prefix match is case-insensitive and the remainder is appended as is. For example,
		// "$HOME/x" becomes the home directory plus "/x".
		if (entry.regionMatches(true, 0, TOKEN_HOME, 0, TOKEN_HOME.length())) {
			return homeDir() + entry.substring(TOKEN_HOME.length());
		}
		return entry;
	}

	/**
	 * @return true if the entry contains a path separator and is therefore a path rather than a file name.
	 */
	private static boolean looksLikePath(String entry) {
		return entry.indexOf('/') >= 0 || entry.indexOf('\\') >= 0;
	}

	private static String homeDir() {
		return System.getProperty("user.home");
	}

	/**
	 * @return the segment of a forward-slash normalized path after the last '/'.
	 */
	private static String baseName(String normalizedPath) {
		// This relies on the path having passed through normalizeSeparators. A backslash would not
		// be treated as a separator here.
		int slash = normalizedPath.lastIndexOf('/');
		return slash >= 0 ? normalizedPath.substring(slash + 1) : normalizedPath;
	}

	/**
	 * Compares a pre-canonicalized candidate to another path after canonicalizing it too.
	 *
	 * @param canonicalCandidate candidate path already canonicalized
	 * @param other the other path (may be null)
	 * @return true if both refer to the same canonical path (case-insensitive on Windows)
	 */
	private static boolean samePath(String canonicalCandidate, @Nullable String other) {
		String canonicalOther = canonicalize(other);
		return canonicalOther != null && equalsPath(canonicalCandidate, canonicalOther);
	}

	private static boolean equalsPath(String a, String b) {
		return CASE_INSENSITIVE ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	/**
	 * Canonicalizes a path: expands leading {@code ~}/{@code $home}, resolves relative paths and symlinks,
	 * and normalizes separators to forward slashes. Case is preserved.
	 *
	 * @param path the path to canonicalize
	 * @return the canonical path, or null if path is null/empty or cannot be resolved
	 */
	@Nullable
	private static String canonicalize(@Nullable String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		String expanded = expandLeadingHome(path);
		try {
			// getCanonicalPath also resolves symlinks, so a link and its target compare equal. The
			// fallback below normalizes without resolving links.
			return normalizeSeparators(new File(expanded).getCanonicalPath());
		} catch (Exception e) {
			try {
				return normalizeSeparators(Paths.get(expanded).normalize().toAbsolutePath().toString());
			} catch (Exception ex) {
				return null;
			}
		}
	}

	private static String normalizeSeparators(String path) {
		// Forward slashes everywhere let baseName and rule comparisons work the same way for
		// Windows and Unix paths.
		return path.replace('\\', '/');
	}

	/**
	 * A single system-ignore rule.
	 */
	private static final class IgnoreRule {
		/** true = match basename; false = match full path */
		final boolean byName;
		final String value;
		/** true = exclusion (undoes protection) */
		final boolean exclude;

		IgnoreRule(boolean byName, String value, boolean exclude) {
			this.byName = byName;
			this.value = value;
			this.exclude = exclude;
		}
	}

}
