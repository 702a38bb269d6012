/*
 * Writes a one-part multipart body into memory and compares the listener's last reported count
 * with the total bytes written. heard[0] keeps only the latest value, so a match shows the count
 * is cumulative and covers boundaries and headers too.
 */
package jdj.app.dondepedimos.entities;

import static org.junit.Assert.*;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class AndroidMultiPartEntityTest {

    @Test
    public void listenerHearsEveryByteWritten() throws Exception {
        long[] heard = {0};
        AndroidMultiPartEntity entity = new AndroidMultiPartEntity(num -> heard[0] = num);
        entity.addPart("comentario", new StringBody("hola", ContentType.TEXT_PLAIN));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);

        assertTrue(out.toString("UTF-8").contains("hola"));
        assertEquals(out.size(), heard[0]);
    }
}
