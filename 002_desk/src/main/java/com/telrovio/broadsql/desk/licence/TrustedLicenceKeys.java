/*
 * Holds the Ed25519 public keys accepted as licence signers, by key ID, plus the set of revoked
 * IDs. They come from the bundled properties resource via builtIn, or directly via of. read parses
 * that resource and decodePublicKey turns each value into a key; encodePublicKey produces such
 * values. Both collections are copied into unmodifiable ones at construction, so an instance never
 * changes after creation.
 */
package com.telrovio.broadsql.desk.licence;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The public keys that BroadSQL Desk accepts as licence signers incl. the list of revoked keys.
 *
 * <p>
 * Shipped inside the app as the resource {@value #RESOURCE}:
 * </p>
 *
 * <pre>
 * key.lic-2026-first=&lt;base64 X.509 public of the first issuer key&gt;
 * key.lic-2026-second=&lt;base64&gt;
 * revoked=lic-2026-leak
 * </pre>
 *
 * <p>
 * Removing a key makes the licences it signed fall to UNKNOWN_KEY. Without the resource no key is known and
 * every licence is unknown (fail-closed).
 * </p>
 */
public final class TrustedLicenceKeys {

	/** The resource inside the application. */
	public static final String RESOURCE = "/broadsql/desk/licence-keys.properties";

	public static final String KEY_PREFIX = "key.";
	/**
	 * The revoked entry holds a comma-separated list of key IDs.
	 */
	public static final String REVOKED = "revoked";

	private final Map<String, PublicKey> keys;
	private final Set<String> revoked;

	/**
	 * Copying decouples the instance from the caller's map and set; later changes to them have no
	 * effect. The copies keep the callers' iteration order.
	 */
	private TrustedLicenceKeys(Map<String, PublicKey> keys, Set<String> revoked) {
		this.keys = Collections.unmodifiableMap(new LinkedHashMap<>(keys));
		this.revoked = Collections.unmodifiableSet(new LinkedHashSet<>(revoked));
	}

	/**
	 * Keys given programmatically.
	 */
	public static TrustedLicenceKeys of(Map<String, PublicKey> keys, Set<String> revoked) {
		return new TrustedLicenceKeys(keys, revoked);
	}

	/**
	 * The keys shipped with this BroadSQL Desk; none when the resource is absent.
	 *
	 * @throws IllegalStateException when the resource exists but cannot be read
	 */
	public static TrustedLicenceKeys builtIn() {
		// A leading slash makes the path absolute on the classpath. A missing resource gives null
		// and so an empty key set, which makes every licence UNKNOWN_KEY.
		try (InputStream in = TrustedLicenceKeys.class.getResourceAsStream(RESOURCE)) {
			return in == null ? of(Map.of(), Set.of()) : read(in);
		} catch (IOException e) {
			// A read failure becomes unchecked, so builtIn callers need no IOException handling.
			throw new IllegalStateException("The trusted licence keys of BroadSQL Desk cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Read the resource format.
	 *
	 * @param in     the properties, read as UTF-8
	 * @throws IOException when an entry is unknown, a key ID is not lic-... or a key is not a real Ed25519
	 *                     public key
	 */
	public static TrustedLicenceKeys read(InputStream in) throws IOException {
		Properties properties = new Properties();
		// Properties.load with a Reader decodes the values as UTF-8 and processes the usual
		// properties escapes.
		properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		Map<String, PublicKey> keys = new LinkedHashMap<>();
		// Names are sorted, so keys are stored in name order and the first bad entry reported is
		// the same on every run.
		for (String name : new TreeSet<>(properties.stringPropertyNames())) {
			if (name.equals(REVOKED)) {
				continue;
			}
			// Any entry other than key.* or revoked makes the whole load fail, not just that
			// entry.
			if (!name.startsWith(KEY_PREFIX)) {
				throw new IOException("unknown entry '" + name + "' in the trusted licence keys");
			}
			// The ID after the prefix must pass the same KEY_ID pattern as licences, since a key
			// with any other ID could never be named by a valid licence.
			String keyId = name.substring(KEY_PREFIX.length());
			if (!LicenceFormat.KEY_ID.matcher(keyId).matches()) {
				throw new IOException("the trusted licence key ID '" + keyId + "' is not lic-...");
			}
			keys.put(keyId, decodePublicKey(properties.getProperty(name), keyId));
		}
		Set<String> revoked = new LinkedHashSet<>();
		// A missing entry defaults to empty. Blank items are skipped and the rest stripped, so
		// "lic-a, lic-b,," yields lic-a and lic-b. Revoked IDs are not checked against KEY_ID.
		String revokedList = properties.getProperty(REVOKED, "");
		for (String id : revokedList.split(",")) {
			if (!id.isBlank()) {
				revoked.add(id.strip());
			}
		}
		return of(keys, revoked);
	}

	/**
	 * A public key from the X.509 encoding in base64.
	 *
	 * @throws IOException when it is not a base64 Ed25519 public key
	 */
	public static PublicKey decodePublicKey(String base64, String keyId) throws IOException {
		try {
			// The value is stripped, base64-decoded and read as an X.509 SubjectPublicKeyInfo.
			// KeyFactory rejects an encoding that is not an Ed25519 key, and both failures become
			// IOException naming the key.
			return KeyFactory.getInstance(LicenceFormat.ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64.strip())));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IOException("the trusted licence key '" + keyId + "' is not a base64 Ed25519 public key", e);
		}
	}

	/**
	 * The key as written in the resource: its X.509 encoding in base64.
	 */
	public static String encodePublicKey(PublicKey key) {
		// Inverse of decodePublicKey: getEncoded on a public key gives its X.509 form, which is
		// written as base64 with padding.
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}

	/**
	 * @param keyId the licence signer
	 * @return the public key or {@code null} when it is not known
	 */
	public PublicKey key(String keyId) {
		// Returns null for an unknown ID, which LicenceVerifier maps to UNKNOWN_KEY.
		return keys.get(keyId);
	}

	public boolean isRevoked(String keyId) {
		// Revoked IDs need not have a key; membership alone makes verify report REVOKED_KEY.
		return revoked.contains(keyId);
	}

	/**
	 * @return all key IDs that have a key, minus the revoked ones
	 */
	public Set<String> trustedIds() {
		// A fresh modifiable set on each call. IDs that are revoked but have no key do not affect
		// the result.
		Set<String> ids = new LinkedHashSet<>(keys.keySet());
		ids.removeAll(revoked);
		return ids;
	}

	/**
	 * @return the revoked key IDs, unmodifiable
	 */
	public Set<String> revokedIds() {
		// Returns the stored unmodifiable set itself, so callers cannot change revocation.
		return revoked;
	}
}
