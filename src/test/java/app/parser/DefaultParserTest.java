package app.parser;

import static org.junit.Assert.assertEquals;

import app.http.capture.HttpPayload;
import app.selector.MaskingProcessor;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultParserTest {
    /**
     * "cardNo" is masked under "card", so a target does not have to be the whole field name.
     */
    static final Collection<byte[]> TARGETS = Arrays.asList("password".getBytes(), "card".getBytes());

    static String mask(String body) {
        HttpPayload payload = new HttpPayload(null, body.getBytes(), 0L, false, 200);
        return new String(new MaskingProcessor().mask(payload, TARGETS).getBody());
    }

    @Test
    public void maskingProcessorZeroesMatchingFieldValuesAtAnyDepth() {
        // Length is kept: the quoted "secret" keeps its quotes and becomes six zeros, and the bare
        // 1234 becomes 0000.
        assertEquals("{\"user\":\"bob\", \"password\" : \"000000\",\"n\":{\"cardNo\":0000,\"ok\":[true,null]}}",
                mask("{\"user\":\"bob\", \"password\" : \"secret\",\"n\":{\"cardNo\":1234,\"ok\":[true,null]}}"));
        // Escapes count as raw characters: a\"b is four characters, so it becomes four zeros.
        assertEquals("{\"password\":\"0000\",\"x\":1}", mask("{\"password\":\"a\\\"b\",\"x\":1}"));
        // A non-string value is zeroed whole, braces and all: {"a":[1,2]} is 11 characters, so it
        // becomes 11 zeros with no quotes.
        assertEquals("{\"password\":00000000000}", mask("{\"password\":{\"a\":[1,2]}}"));
    }

    @Test
    public void aCutBodyIsMaskedFromThePendingFieldToTheEnd() {
        // A value cut short is zeroed from its opening quote to the end: the quote plus "sec" is 4
        // characters, so it becomes 0000.
        assertEquals("{\"user\":\"bob\",\"password\":0000", mask("{\"user\":\"bob\",\"password\":\"sec"));
        // With no target field pending, a cut body and a body that is not JSON come back
        // unchanged.
        assertEquals("{\"user\":\"bo", mask("{\"user\":\"bo"));
        assertEquals("not json", mask("not json"));
    }
}
