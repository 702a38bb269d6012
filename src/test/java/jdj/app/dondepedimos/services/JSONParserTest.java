/*
 * Sends GET and POST requests through JSONParser.makeHttpRequest to WebServiceStub and checks that
 * each parameter arrives decoded exactly as sent. A failed connection or a non-JSON answer gives
 * null.
 */
package jdj.app.dondepedimos.services;

import static jdj.app.dondepedimos.AppHelper.server;
import static org.junit.Assert.*;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {
    static final String SERVICIOS = "http://servicios.example/dondepedimos/servicios/";

    @Test
    public void getSendsTheParamsInTheQueryAndPostInTheBody() throws Exception {
        server();
        List<NameValuePair> comentario = new ArrayList<>();
        // This value holds '&', '?' and non-ASCII letters. The stub's form() splits the query on
        // '&' before URL-decoding, so an unencoded value would be cut at "&" and the assertion
        // below would fail.
        comentario.add(new BasicNameValuePair("COMENTARIO", "¿pizza & fainá?"));
        JSONObject get = new JSONParser().makeHttpRequest(SERVICIOS + "enviarMailComentario.php", "GET", comentario);
        assertEquals(1, get.getInt("success"));
        // guardar appends only when the required field is not blank, so success 1 and this last
        // entry both come from this request.
        assertEquals("¿pizza & fainá?", WebServiceStub.comentarios.get(WebServiceStub.comentarios.size() - 1).get("COMENTARIO"));

        List<NameValuePair> sugerencia = Collections.singletonList(new BasicNameValuePair("NOMBRE", "Ñandú & Cía"));
        // The stub reads body parameters only under a form-urlencoded Content-Type, so matching
        // "NOMBRE" also shows that POST sends that type with UTF-8 text.
        JSONObject post = new JSONParser().makeHttpRequest(SERVICIOS + "enviarMail.php", "POST", sugerencia);
        assertEquals(1, post.getInt("success"));
        assertEquals("Ñandú & Cía", WebServiceStub.sugerencias.get(WebServiceStub.sugerencias.size() - 1).get("NOMBRE"));
    }

    @Test
    public void failedRequestOrAnswerGivesNull() {
        server();
        List<NameValuePair> none = Collections.emptyList();
        // The stub binds only port 80, so this connection fails. The parser returns null rather
        // than throwing.
        assertNull(new JSONParser().makeHttpRequest("http://127.0.0.1:9/x.php", "GET", none));
        // With no multipart part, the upload endpoint answers plain-text "fail", which is not
        // JSON, so a parse failure also ends as null.
        assertNull(new JSONParser().makeHttpRequest(SERVICIOS + "uploadFileFromAndroid.php", "GET", none));
    }
}
