/*
 * Overwrites in place, with ASCII '0', the body bytes of values whose field name contains any of
 * the given byte patterns. A DefaultParser walks the body and calls back for each field name and
 * value. maskIndices carries name offsets from the name callback to the value callback. If parsing
 * stops early, the first field still pending is masked from after its ':' to the end of the body.
 */
package app.selector;

import android.util.Pair;

import app.common.ByteArrays;
import app.common.CollectionUtils;
import app.http.capture.HttpPayload;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.parser.DefaultParser;
import app.parser.ParseListener;
import app.parser.ParseStoppedException;
import app.parser.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Masks the values of payload fields whose names match given patterns.
 */
public class MaskingProcessor {

	public static final Logger log =
		LoggerFactory.getLogger(MaskingProcessor.class);

	/**
	 * Instance state cleared at the start of each mask call, so one instance handles one call at a
	 * time.
	 */
	public final ArrayList<Integer> maskIndices;



	/**
	 * Create a new instance.
	 */
	public MaskingProcessor() {
		this.maskIndices = new ArrayList<>();
	}



	/**
	 * Mask payload as per target matches.
	 *
	 * @param payload Payload to mask
	 * @param matches Target matches
	 * @return Reference to payload
	 */
	public HttpPayload mask(
		final HttpPayload payload,
		final Collection<byte[]> matches) {

		try {
			this.maskIndices.clear();

			if (CollectionUtils.isNullOrEmpty(matches)) {
				return payload;
			}
			if (payload == null || payload.getBody() == null) {
				return payload;
			}

			final ArrayList<Pair<Integer, Integer>> maskRanges = new ArrayList<>();

			final Parser parser = new DefaultParser();

			try {
				// parse top level fields and values.
				parser.parse(payload.getBody(), 0, new ParseListener() {
					@Override
					public void onElement(final Parser.Node node, final byte[] data, final int offset, final int fieldSize, final int recordSize) {

					}

					@Override
					public void onFieldValue(final Parser.Node node, final byte[] data, final int offset, final int fieldSize, final int valueOffset, final int valueSize) {
						if (matchesPattern(offset, payload, fieldSize, matches)) {
							maskRanges.add(new Pair<>(valueOffset, valueOffset + valueSize));
							// Boxed so the offset is removed as a value, not as a list position.
							maskIndices.remove(Integer.valueOf(offset));
						}
					}

					@Override
					public void onFieldName(final byte[] data, final int offset, final int size) {
						if (matchesPattern(offset, payload, size, matches)) {
							maskIndices.add(offset);
						}
					}
				});
			} catch (ParseStoppedException e) {
				// parsing stopped.
				// if start fields already detected but end was not.
				if(!maskIndices.isEmpty() ){
					// Example: body {"pw":"abc stops inside the value. With a pending name offset
					// before the ':' at index 5, endIndex becomes 6 and bytes 6 to 9 are masked.
					final int startIndex= maskIndices.get(0);
					if(startIndex != -1){
						byte[] delimiter = ":".getBytes();
						int endIndex = ByteArrays.indexOfInRange(payload.getBody(), delimiter, startIndex, payload.getBody().length);
						if (endIndex != -1 && payload.getBody().length > ++endIndex)
							maskRanges.add(new Pair<>(endIndex, payload.getBody().length));
					}
				}
			}

			if (!maskRanges.isEmpty()) {
				for (Pair<Integer, Integer> target : maskRanges){
					// Ranges are end-exclusive, so a value at offset 20 of size 5 masks bytes 20
					// to 24. The caller's body array itself is changed.
					Arrays.fill(payload.getBody(), target.first, target.second, (byte) '0');
				}
			}

		} catch (Exception e) {
			log.writeError(
				'e', "Error while trying to mask field ", e);
		}
		return payload;
	}

	/**
	 * Any pattern found within the field name's span counts as a match.
	 */
	public final boolean matchesPattern(
		final int offset, final HttpPayload payload, final int fieldSize,
		final Collection<byte[]> matches) {

		for (byte[] target : matches) {
			if (ByteArrays.indexOfInRange(payload.getBody(), target, offset, offset + fieldSize) != -1) {
				return true;
			}
		}
		return false;
	}
}
