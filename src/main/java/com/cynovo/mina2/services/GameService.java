/*
 * Wraps the game backend's REST endpoints in blocking calls that return parsed entity objects,
 * booleans or lists. Every request method follows the same path. It gets the shared client from
 * getHttpClient, builds a GET or form-encoded POST under the base URL, adds the bearer token given
 * to the constructor, executes it and branches on the status code. On the expected success status
 * most methods read the body as text, wrap it in a JSONObject or JSONArray and pass it to an
 * entity constructor. A 401 goes through onUnauthorized to the listener. Other statuses and
 * exceptions are logged, so callers get null, false or an empty list instead of an error, except
 * for a socket timeout in MarcarCasilla. The client, token and listener are instance state shared
 * by all calls, and dispose only detaches the listener.
 */
package com.cynovo.mina2.services;

import android.util.Log;

import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.entities.EstructuraOponentes;
import com.cynovo.mina2.entities.NotificacionRankingSemanal;
import com.cynovo.mina2.entities.Partida;
import com.cynovo.mina2.entities.PartidaDiferencial;
import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.entities.Saldo;
import com.cynovo.mina2.entities.UsuarioInformacionBasica;
import com.cynovo.mina2.entities.UsuarioPerfil;
import com.cynovo.mina2.entities.UsuarioRanking;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameService {

    /**
     * Receives 401 notifications; it is null after dispose, which onUnauthorized checks before
     * each call.
     */
    private GameServiceListener mListener;

    /**
     * Built lazily by getHttpClient on first use, then reused by every request made through this
     * instance; nothing here replaces or closes it.
     */
    private HttpClient httpClient;
    /**
     * Sent in the Authorization header of every request. It is set once in the constructor and has
     * no setter, so the same token goes out for the life of the instance.
     */
    private String token;
    /**
     * Prefix of every request URL; each method appends a relative path such as partida-r/nueva, so
     * the trailing slash must stay.
     */
    private final String URL_SERVICIO = "https://game-backend.example/api/Game/";


    /**
     * Only stores the token and the listener; no network work happens here, and the HTTP client is
     * created on the first request.
     */
    public GameService(String accesToken, GameServiceListener listener) {
        token = accesToken;
        mListener = listener;
    }

    /**
     * Creates the client on the first call and returns that same instance afterwards. The
     * ThreadSafeClientConnManager lets the single client serve requests from more than one thread
     * through its connection pool.
     */
    public HttpClient getHttpClient() {
        if (httpClient == null) {
            // Both values are milliseconds: 5000 limits connection setup and 10000 limits each
            // wait for data on an open socket, so a response that stalls for 10 s fails instead of
            // blocking forever.
            final int timeoutConnection = 5000;
            final int timeoutRequest = 10000;
            HttpParams params = new BasicHttpParams();

            // This is the configuration for the client
            SchemeRegistry supportedSchemes = new SchemeRegistry();
            // Maps the http scheme to plain sockets on port 80 and https to the library's default
            // SSL socket factory on 443; the base URL uses https, so requests go through the
            // second entry.
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            HttpConnectionParams.setSoTimeout(params, timeoutRequest);

            // The manager and the client receive the same params object, so the timeouts set above
            // apply to every pooled connection the client opens.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, supportedSchemes);

            this.httpClient = new DefaultHttpClient(cm, params);
        }

        return httpClient;
    }

    /**
     * Asks the server for a new game against the given user with GET
     * partida-r/nueva/{idUsuarioDestino} and parses the JSON object answer into a Partida; for
     * example id 42 requests partida-r/nueva/42. Returns null on a non-200 status, a response
     * without an entity, or any exception, JSON parse errors included.
     */
    public Partida NuevaPartida(String idUsuarioDestino) {
        Partida partida = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            // The id is concatenated without encoding. A character that makes the URI invalid
            // makes the HttpGet constructor throw IllegalArgumentException, which the catch below
            // logs, leaving null as the result.
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "partida-r/nueva/" + idUsuarioDestino);
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            // The status is examined only when the response carries an entity, so a 401 without a
            // body reaches neither onUnauthorized nor the log, and the method just returns null.
            if (entityReponse != null) {

                // Only 200 counts as success here; other 2xx codes such as 201 or 204 fall to the
                // final else and are logged with their reason phrase.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONObject jsonRespuesta  = new JSONObject (result);
                    partida = new Partida(jsonRespuesta);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    // Runs on the requesting thread before the entity is finished and before null
                    // is returned, so the listener's code executes synchronously inside this call.
                    onUnauthorized();
                } else {
                    Log.d("NuevaPartida-error", response.getStatusLine().getReasonPhrase());
                }
                // Reached for every status once an entity exists, after any body has been read. An
                // exception thrown while reading or parsing above jumps straight to the catch and
                // skips this line.
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            // getMessage can return null; String.valueOf turns that into the text "null", so Log.d
            // is never handed a null message.
            final String error = e.getMessage();
            Log.d("NuevaPartida", String.valueOf(error));
        }
        return partida;
    }

    /**Crea una partida con un usuario de Facebook*/
    public Partida NuevaPartida(String idFacebook, String nombre, String login ) {
        // Sends the three identity fields as a UTF-8 form body in a POST to
        // partida-r/nueva/facebook. The answer is handled exactly as in the GET overload above: a
        // Partida on 200, null otherwise.
        Partida partida = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpPost httpPost = new HttpPost(URL_SERVICIO + "partida-r/nueva/facebook");
            httpPost.setHeader("Authorization", "Bearer " + token);


            // The initial capacity of 3 matches the three fields added next; the keys IdFacebook,
            // Nombre and Login are sent exactly as spelled here.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("IdFacebook", idFacebook));
            nameValuePairs.add(new BasicNameValuePair("Nombre", nombre));
            nameValuePairs.add(new BasicNameValuePair("Login", login));


            // UTF-8 is passed explicitly, so non-ASCII characters in the values are
            // percent-encoded as their UTF-8 bytes; for example "é" is sent as %C3%A9.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONObject jsonRespuesta  = new JSONObject (result);
                    partida = new Partida(jsonRespuesta);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("NuevaPartida-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("NuevaPartida", String.valueOf(error));
        }
        return partida;
    }

    /**
     * Same flow as the id overload, but the path ends at partida-r/nueva with no opponent segment;
     * it returns null on any failure.
     */
    public Partida NuevaPartida() {
        Partida partida = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "partida-r/nueva");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONObject jsonRespuesta  = new JSONObject (result);
                    partida = new Partida(jsonRespuesta);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("NuevaPartida-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("NuevaPartida", String.valueOf(error));
        }
        return partida;
    }

    /**
     * Fetches one game by id from partida-r/{idPartida} as a full Partida. Returns null when the
     * status isn't 200, the body is missing or the JSON doesn't parse.
     */
    public Partida GetPartida(String idPartida) {
        Partida partida = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "partida-r/" + idPartida );
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONObject jsonRespuesta  = new JSONObject (result);
                    partida = new Partida(jsonRespuesta);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetPartida-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetPartida", String.valueOf(error));
        }
        return partida;
    }

    /**
     * Fetches a game id from partidas-reducida/{idPartida} and builds a PartidaView1 instead of a
     * Partida; GetPartidas reads the same path without an id and gets an array.
     */
    public PartidaView1 GetPartidaView1(String idPartida) {
        PartidaView1 partida = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "partidas-reducida/" + idPartida );
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONObject jsonRespuesta  = new JSONObject (result);
                    partida = new PartidaView1(jsonRespuesta);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetPartidaView1-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetPartidaView1", String.valueOf(error));
        }
        return partida;
    }

    /**
     * Calls GET partida/{idPartida}/eliminarSinAceptar. The Boolean return is autoboxed from a
     * primitive, so it is never null: false covers both a server answer of false and every
     * failure.
     */
    public Boolean RechazarPartida(String idPartida) {
        boolean resultado = false;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "partida/" + idPartida + "/eliminarSinAceptar");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // The body is read as text, newline characters are removed, and
                    // Boolean.parseBoolean compares ignoring case. So "true\n" and "TRUE" give
                    // true, while a quoted "\"true\"" or any other text gives false.
                    resultado = Boolean.parseBoolean(Utilities.convertStreamToString(entityReponse.getContent()).replaceAll("\n", ""));
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("RechazarPartida-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("RechazarPartida", String.valueOf(error));
        }
        return resultado;
    }

    /**
     * Calls GET partida/{idPartida}/aceptar and parses the plain-text body as RechazarPartida
     * does, so only a body equal to true, ignoring case and newlines, yields true.
     */
    public Boolean AceptarPartida(String idPartida) {
        boolean resultado = false;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "partida/" + idPartida + "/aceptar");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    resultado = Boolean.parseBoolean(Utilities.convertStreamToString(entityReponse.getContent()).replaceAll("\n", ""));
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("AceptarPartida-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("AceptarPartida", String.valueOf(error));
        }
        return resultado;
    }

    /**
     * Lists games from partidas-reducida as PartidaView1 objects. Unlike the other list methods it
     * never returns null: it starts with an empty list, so any failure yields an empty list. A
     * parse error partway keeps what was already added; for example, a failure on the third
     * element returns two games.
     */
    public List<PartidaView1> GetPartidas() {
        List<PartidaView1> listaPartidas = new ArrayList<>();
        // Declared outside the try so the finally block can reach it; it stays null if execute
        // throws.
        HttpEntity entityReponse = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "partidas-reducida");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    // Each array element must be a JSON object; getJSONObject throws JSONException
                    // otherwise, which ends the loop and lands in the catch.
                    JSONArray jsonListaPartidas = new JSONArray(result );
                    for (int i = 0; i < jsonListaPartidas.length(); i++) {
                        PartidaView1 partidaView1 = new PartidaView1(jsonListaPartidas.getJSONObject(i));
                        listaPartidas.add(partidaView1);
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetPartida-error", response.getStatusLine().getReasonPhrase());
                }
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetPartida", String.valueOf(error));
        } finally {
            // This runs on every path, including when execute threw before an entity was obtained,
            // so entityReponse may still be null here.
            Utilities.FinishConnection(entityReponse);
        }
        return listaPartidas;
    }

    /**
     * Calls GET marcarDiferencial/{idPartida}/{casilla}/{esBomba} and parses the answer into a
     * PartidaDiferencial; for example id abc, cell 12 and esBomba true give
     * marcarDiferencial/abc/12/true. Returns null on a non-200 status, a missing entity or any
     * exception except a socket timeout.
     */
    public PartidaDiferencial MarcarCasilla(String idPartida, int casilla, boolean esBomba) throws SocketTimeoutException {
        PartidaDiferencial partida = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "marcarDiferencial/" + idPartida + "/" + Integer.toString(casilla) + "/" + Boolean.toString(esBomba));
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONObject jsonRespuesta  = new JSONObject (result);
                    partida = new PartidaDiferencial(jsonRespuesta);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("Marcar-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("Marcar", String.valueOf(error));
        }
        return partida;
    }


    /**
     * Reads the opponent structure from oponentes-r as one JSON object, handed whole to
     * EstructuraOponentes; null on any failure.
     */
    public EstructuraOponentes GetOponentes() {
        EstructuraOponentes oponentes = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "oponentes-r");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONObject jsonRespuesta  = new JSONObject (result);
                    oponentes = new EstructuraOponentes(jsonRespuesta);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetOponentes-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetOponentes", String.valueOf(error));
        }
        return oponentes;
    }

    /**
     * Searches with a POST to oponentes-r/busqueda and returns one UsuarioInformacionBasica per
     * array element. Null means failure; a 200 with an empty array yields an empty list.
     */
    public List<UsuarioInformacionBasica> GetOponentes(String nombre) {
        List<UsuarioInformacionBasica> oponentes = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpPost httpPost = new HttpPost(URL_SERVICIO + "oponentes-r/busqueda");
            httpPost.setHeader("Authorization", "Bearer " + token);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The name is sent under an empty key, so the form body is "=" followed by the
            // URL-encoded name; for example abc is sent as =abc. No charset is passed here, unlike
            // the UTF-8 form in the Facebook overload.
            nameValuePairs.add(new BasicNameValuePair("", nombre));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httpPost);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONArray jsonRespuesta  = new JSONArray(result);

                    oponentes = new ArrayList<>();

                    for (int i = 0; i < jsonRespuesta.length(); i++) {
                        JSONObject usuario = jsonRespuesta.getJSONObject(i);
                        oponentes.add(new UsuarioInformacionBasica(usuario));
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetOponentes-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetOponentes", String.valueOf(error));
        }
        return oponentes;
    }

    /**
     * Fetches the Saldo endpoint and parses the JSON object into a Saldo; null when the status
     * isn't 200, the entity is missing or parsing fails.
     */
    public Saldo GetSaldo() {
        Saldo saldo = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "Saldo");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONObject jsonRespuesta  = new JSONObject (result);
                    saldo = new Saldo(jsonRespuesta);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetSaldo-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetSaldo", String.valueOf(error));
        }
        return saldo;
    }

    /**
     * Calls GET Ayuda1/{idPartida} and parses the plain-text body as RechazarPartida does; false
     * on any failure, including a 401.
     */
    public boolean ActivarAyuda1(String idPartida) {
        boolean resultado = false;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "Ayuda1/" + idPartida);
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    resultado = Boolean.parseBoolean(Utilities.convertStreamToString(entityReponse.getContent()).replaceAll("\n", ""));
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("ActivarAyuda1-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("ActivarAyuda1", String.valueOf(error));
        }
        return resultado;
    }

    /**
     * Calls GET Ayuda2/{idPartida} with the same boolean parsing and failure rules as
     * ActivarAyuda1.
     */
    public boolean ActivarAyuda2(String idPartida) {
        boolean resultado = false;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "Ayuda2/" + idPartida);
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    resultado = Boolean.parseBoolean(Utilities.convertStreamToString(entityReponse.getContent()).replaceAll("\n", ""));
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("ActivarAyuda2-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("ActivarAyuda2", String.valueOf(error));
        }
        return resultado;
    }

    /**
     * Calls partidas/eliminar and treats only 204 No Content as success, so even a 200 returns
     * false. The body is never read, so there is no null-entity guard, and a 401 reaches
     * onUnauthorized whether or not it has a body.
     */
    public boolean EliminarPartidasTerminadas() {
        boolean resultado = false;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "partidas/eliminar");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                resultado = true;
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                onUnauthorized();
            } else {
                Log.d("ActivarAyuda1-error", response.getStatusLine().getReasonPhrase());
            }
            // A 204 carries no body, so the entity handed over here may be null.
            Utilities.FinishConnection(response.getEntity());
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("ActivarAyuda1", String.valueOf(error));
        }
        return resultado;
    }

    /**
     * Loads a profile from usuarios/perfil-r/{idUsuario} into a UsuarioPerfil; null on a non-200
     * status, a missing entity or any exception.
     */
    public UsuarioPerfil GetUsuarioPerfil(String idUsuario) {
        UsuarioPerfil perfil = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "usuarios/perfil-r/" + idUsuario);
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONObject jsonRespuesta  = new JSONObject (result);
                    perfil = new UsuarioPerfil(jsonRespuesta);
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetUsuarioPerfil-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetUsuarioPerfil", String.valueOf(error));
        }
        return perfil;
    }

    /**
     * Reads GetRSN, whose body is an array. Each loop pass overwrites notificacion, so only the
     * last element is returned: with three elements, the third; with an empty array the result
     * stays null, the same as on failure.
     */
    public NotificacionRankingSemanal GetNotificacionesRankingSemanal() {
        NotificacionRankingSemanal notificacion = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "GetRSN");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONArray jsonRespuesta  = new JSONArray(result);

                    for (int i = 0; i < jsonRespuesta.length(); i++) {
                        JSONObject notificacionJson = jsonRespuesta.getJSONObject(i);
                        notificacion = new NotificacionRankingSemanal(notificacionJson);
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetNotificacionesRankingSemanal-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetNotificacionesRankingSemanal", String.valueOf(error));
        }
        return notificacion;
    }

    /**
     * Calls PutRSN and returns true only for a 200 that carries an entity. Every other status, a
     * missing entity and any exception all end at the final return false.
     */
    public boolean MarcarNotificacionRankingSemanalVista() {
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "PutRSN");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            // A 200 counts as success only when it carries an entity, but the body itself is never
            // read, only released.
            if (entityReponse != null) {
                // Finished before the status is checked because no branch needs the body, so the
                // connection is released even on the early return true.
                Utilities.FinishConnection(entityReponse);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return true;
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("MarcarNotificacionRankingSemanalVista-error", response.getStatusLine().getReasonPhrase());
                }
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("MarcarNotificacionRankingSemanalVista", String.valueOf(error));
        }

        return false;
    }

    /**
     * Fetches the full RankingPuntos list as UsuarioRanking objects. Returns null on failure and
     * an empty list when the server sends an empty array.
     */
    public List<UsuarioRanking> GetRankingPuntos() {
        List<UsuarioRanking> usuarios = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "RankingPuntos");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONArray jsonRespuesta  = new JSONArray(result);

                    usuarios = new ArrayList<>();

                    for (int i = 0; i < jsonRespuesta.length(); i++) {
                        JSONObject usuario = jsonRespuesta.getJSONObject(i);
                        usuarios.add(new UsuarioRanking(usuario));
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetRankingPuntos-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetRankingPuntos", String.valueOf(error));
        }

        return usuarios;
    }

    /**
     * Builds RankingPuntos/{ultimaPosicionRankingMostrada}/{paginarArriba}; for example 40 and
     * false request RankingPuntos/40/false. Parsing and the null-on-failure rule match
     * GetRankingPuntos.
     */
    public List<UsuarioRanking> GetRankingPuntosPaginados(int ultimaPosicionRankingMostrada, boolean paginarArriba) {
        List<UsuarioRanking> usuarios = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "RankingPuntos/"  + Integer.toString(ultimaPosicionRankingMostrada) + "/" + Boolean.toString(paginarArriba));
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONArray jsonRespuesta  = new JSONArray(result);

                    usuarios = new ArrayList<>();

                    for (int i = 0; i < jsonRespuesta.length(); i++) {
                        JSONObject usuario = jsonRespuesta.getJSONObject(i);
                        usuarios.add(new UsuarioRanking(usuario));
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetRankingPuntos-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetRankingPuntos", String.valueOf(error));
        }

        return usuarios;
    }

    /**
     * Same flow as GetRankingPuntos against RankingPuntosSemanaActual: null on failure, a possibly
     * empty list on 200.
     */
    public List<UsuarioRanking> GetRankingPuntosSemanaActual() {
        List<UsuarioRanking> usuarios = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "RankingPuntosSemanaActual");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONArray jsonRespuesta  = new JSONArray(result);

                    usuarios = new ArrayList<>();

                    for (int i = 0; i < jsonRespuesta.length(); i++) {
                        JSONObject usuario = jsonRespuesta.getJSONObject(i);
                        usuarios.add(new UsuarioRanking(usuario));
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetRankingPuntosSemanaActual-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetRankingPuntosSemanaActual", String.valueOf(error));
        }

        return usuarios;
    }

    /**
     * Paged form of the current-week ranking, building
     * RankingPuntosSemanaActual/{position}/{direction} as GetRankingPuntosPaginados does; for
     * example 10 and true give RankingPuntosSemanaActual/10/true.
     */
    public List<UsuarioRanking> GetRankingPuntosSemanaActualPaginados(int ultimaPosicionRankingMostrada, boolean paginarArriba) {
        List<UsuarioRanking> usuarios = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "RankingPuntosSemanaActual/"  + Integer.toString(ultimaPosicionRankingMostrada) + "/" + Boolean.toString(paginarArriba));
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONArray jsonRespuesta  = new JSONArray(result);

                    usuarios = new ArrayList<>();

                    for (int i = 0; i < jsonRespuesta.length(); i++) {
                        JSONObject usuario = jsonRespuesta.getJSONObject(i);
                        usuarios.add(new UsuarioRanking(usuario));
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetRankingPuntos-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetRankingPuntos", String.valueOf(error));
        }

        return usuarios;
    }

    /**
     * Same flow as GetRankingPuntos against RankingPuntosSemanaAnterior: null on failure, a
     * possibly empty list on 200.
     */
    public List<UsuarioRanking> GetRankingPuntosSemanaAnterior() {
        List<UsuarioRanking> usuarios = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "RankingPuntosSemanaAnterior");
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONArray jsonRespuesta  = new JSONArray(result);

                    usuarios = new ArrayList<>();

                    for (int i = 0; i < jsonRespuesta.length(); i++) {
                        JSONObject usuario = jsonRespuesta.getJSONObject(i);
                        usuarios.add(new UsuarioRanking(usuario));
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetRankingPuntosSemanaAnterior-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetRankingPuntosSemanaAnterior", String.valueOf(error));
        }

        return usuarios;
    }

    /**
     * Paged form of the previous-week ranking, building
     * RankingPuntosSemanaAnterior/{position}/{direction}; the list rules match the unpaged method.
     */
    public List<UsuarioRanking> GetRankingPuntosSemanaAnteriorPaginados(int ultimaPosicionRankingMostrada, boolean paginarArriba) {
        List<UsuarioRanking> usuarios = null;
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "RankingPuntosSemanaAnterior/"  + Integer.toString(ultimaPosicionRankingMostrada) + "/" + Boolean.toString(paginarArriba));
            httpGet.setHeader("Authorization", "Bearer " + token);

            HttpResponse response = httpclient.execute(httpGet);
            final HttpEntity entityReponse = response.getEntity();

            if (entityReponse != null) {

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = Utilities.convertStreamToString(entityReponse.getContent());
                    JSONArray jsonRespuesta  = new JSONArray(result);

                    usuarios = new ArrayList<>();

                    for (int i = 0; i < jsonRespuesta.length(); i++) {
                        JSONObject usuario = jsonRespuesta.getJSONObject(i);
                        usuarios.add(new UsuarioRanking(usuario));
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    onUnauthorized();
                } else {
                    Log.d("GetRankingPuntos-error", response.getStatusLine().getReasonPhrase());
                }
                Utilities.FinishConnection(entityReponse);
            }
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("GetRankingPuntos", String.valueOf(error));
        }

        return usuarios;
    }

    /**
     * Sends a language code with GET usuarios/setIdioma/{idioma}, and only 204 counts as success.
     * Like EliminarPartidasTerminadas, it checks the status without requiring an entity.
     */
    public boolean SetIdioma(String idioma) {
        boolean resultado = false;
        // Rejects null and any value whose length isn't exactly two before any network work, so
        // "es" is sent while "es-ES" returns false at once.
        if (idioma == null || idioma.length() != 2) {
            return false;
        }
        try {
            HttpClient httpclient = this.getHttpClient();
            HttpGet httpGet = new HttpGet(URL_SERVICIO + "usuarios/setIdioma/" + idioma);
            httpGet.setHeader("Authorization", "Bearer " + token);
            HttpResponse response = httpclient.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                resultado = true;
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                onUnauthorized();
            } else {
                Log.d("SetIdioma-error", response.getStatusLine().getReasonPhrase());
            }
            // Reached for every status that returns a response; since success is a 204, the entity
            // here may be null.
            Utilities.FinishConnection(response.getEntity());
        } catch (Exception e) {
            final String error = e.getMessage();
            Log.d("SetIdioma", String.valueOf(error));
        }

        return resultado;
    }

    /**
     * Implemented by the owner of this service to react to a 401 from any endpoint; it is invoked
     * on whichever thread made the request.
     */
    public interface GameServiceListener {
        void onUnauthorized();
    }

    /**
     * Only clears the listener, so later 401s are ignored. The client and token stay set, and
     * request methods still run after this call.
     */
    public void dispose() {
        mListener = null;
    }


    /**
     * Forwards to the listener only while one is set. The request methods call it on a 401; most
     * of them do so only when that response has an entity.
     */
    public void onUnauthorized() {
        if (mListener != null) {
            mListener.onUnauthorized();
        }
    }
}
