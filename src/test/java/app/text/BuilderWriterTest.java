package app.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuilderWriterTest {

    @Test
    public void collectsWhatIsWrittenAndAppended() throws Exception {
        BuilderWriter writer = new BuilderWriter(4);
        // The range 1 to 4 of "xdefx" is "def", because the end index is exclusive.
        writer.append('a').append("bc").append("xdefx", 1, 4);
        // Writing a null String adds nothing, and neither does a null char array of length 0.
        writer.write((String) null);
        writer.write("gh");
        // Offset 1, length 2 of "-ij-" is "ij".
        writer.write("-ij-".toCharArray(), 1, 2);
        writer.write((char[]) null, 0, 0);
        String snapshot = writer.toString();
        writer.write("k");

        // The earlier toString result is not changed by the later write.
        assertEquals("abcdefghij", snapshot);
        assertEquals("abcdefghijk", writer.toString());
    }
}
