/*
 * Stores chat messages in a local SQLite table, one row per message, and reads them back as
 * Mensaje objects. SQLiteOpenHelper creates the table on first open and rebuilds it on upgrade.
 * Each insert and query opens the database through getWritableDatabase. A row is keyed by the
 * local user id, the other user id and the message id. The static persistDate and persistBoolean
 * helpers map Date and Boolean onto SQLite INTEGER columns, and convertCursorToMensaje maps a row
 * back using fixed column positions.
 */
package com.cynovo.mina2.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cynovo.mina2.entities.Mensaje;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Mina2SQLHelper extends SQLiteOpenHelper
{
    private static final String TAG = Mina2SQLHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "Mina2.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version on the next
     * open.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String TABLA_MENSAJES_NOMBRE = "mensajes";
    /**
     * These three columns form the composite primary key, so a second row with the same local
     * user, user and message id is rejected by SQLite.
     */
    public static final String MENSAJES_IDUSUARIO_LOCAL = "idUsuarioLocal";
    public static final String MENSAJES_IDUSUARIO = "idUsuario";
    public static final String MENSAJES_IDMENSAJE = "idMensaje";
    private static final String MENSAJES_MENSAJE = "mensaje";
    private static final String MENSAJES_ESMIO = "esMio";
    /**
     * Holds milliseconds since the epoch written by persistDate; esMio holds 1, 0 or NULL from
     * persistBoolean.
     */
    private static final String MENSAJES_FECHA = "fecha";

    /*
     * CREACION DE TABLAS
     */
    private static final String CREATE_TABLA_MENSAJES = "CREATE TABLE " +
            TABLA_MENSAJES_NOMBRE + " (" +
            MENSAJES_IDUSUARIO_LOCAL + " TEXT, " +
            MENSAJES_IDUSUARIO + " TEXT, " +
            MENSAJES_IDMENSAJE + " INTEGER, " +
            MENSAJES_MENSAJE + " TEXT, " +
            MENSAJES_ESMIO + " INTEGER, " +
            MENSAJES_FECHA + " INTEGER, " +
            "PRIMARY KEY (" + MENSAJES_IDUSUARIO_LOCAL +
            "," + MENSAJES_IDUSUARIO + ", " + MENSAJES_IDMENSAJE + ")" +
            ")";
    /*
     * BORRADO DE TABLAS
     */
    private static final String DROP_TABLA_MENSAJES = "DROP TABLE IF EXISTS " + TABLA_MENSAJES_NOMBRE;


    public Mina2SQLHelper(Context context)
    {
        // The cursor factory is null, so default cursors are used; the file is only opened or
        // created when a database is first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_TABLA_MENSAJES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(TAG, "Actualizando DB de V: " + oldVersion + " a V:" + newVersion + ";");

        //Desde v1 se borra toda la tabla y se vuelve a crear
        if ((oldVersion <= 1) && (newVersion >= 2))
        {
            // Moving from version 1 to 2 discards every stored message, because the table is
            // dropped rather than altered.
            db.execSQL(DROP_TABLA_MENSAJES);
            // Rebuilds the table with the same statement used for a fresh install.
            onCreate(db);
        }
    }


    /**
     * Null esMio or fecha become SQL NULL through the persist helpers. The row id is only logged,
     * so the caller cannot tell whether the row was stored.
     */
    public void mensajeInsert(String idUsuarioLocal, String idUsuario, Integer idMensaje, String mensaje, Boolean esMio, Date fecha)
    {
        long rowId = -1;
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(MENSAJES_IDUSUARIO_LOCAL, idUsuarioLocal);
            values.put(MENSAJES_IDUSUARIO, idUsuario);
            values.put(MENSAJES_IDMENSAJE, idMensaje);
            values.put(MENSAJES_MENSAJE, mensaje);
            values.put(MENSAJES_ESMIO, persistBoolean(esMio));
            values.put(MENSAJES_FECHA, persistDate(fecha));

            // SQLiteDatabase.insert returns -1 on a failed insert such as a duplicate key, so that
            // case ends in the finally log rather than the catch.
            rowId = db.insert(TABLA_MENSAJES_NOMBRE, null, values);
        } catch (SQLiteException e)
        {
            Log.e(TAG, "insert()", e);
        }
        finally
        {
            Log.d(TAG, "insert(): rowId=" + rowId);
        }

    }



    /**
     * Same insert as above, but the fields come from the Mensaje; mensaje must be non-null or the
     * getters throw.
     */
    public void mensajeInsert(String idUsuarioLocal, Mensaje mensaje)
    {
        long rowId = -1;
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(MENSAJES_IDUSUARIO_LOCAL, idUsuarioLocal);
            values.put(MENSAJES_IDUSUARIO, mensaje.getIdUsuario());
            values.put(MENSAJES_IDMENSAJE, mensaje.getIdMensaje());
            values.put(MENSAJES_MENSAJE, mensaje.getMensaje());
            values.put(MENSAJES_ESMIO, persistBoolean(mensaje.getEsMio()));
            values.put(MENSAJES_FECHA, persistDate(mensaje.getFechaUtc()));

            rowId = db.insert(TABLA_MENSAJES_NOMBRE, null, values);
        } catch (SQLiteException e)
        {
            Log.e(TAG, "insert()", e);
        }
        finally
        {
            Log.d(TAG, "insert(): rowId=" + rowId);
        }

    }

    public Mensaje mensajeGetByPrimaryKey(String idUsuarioLocal, String idUsuario, Integer idMensaje)
    {
        // The first two key values are bound as arguments, while idMensaje is concatenated into
        // the SQL text.
        SQLiteDatabase db = this.getWritableDatabase();
        String SELECT_QUERY =
                "SELECT * FROM " + TABLA_MENSAJES_NOMBRE +
                        " WHERE " + MENSAJES_IDUSUARIO_LOCAL + " = ?" +
                        " AND " + MENSAJES_IDUSUARIO + " = ?" +
                        " AND " + MENSAJES_IDMENSAJE + " = " + idMensaje;

        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(idUsuarioLocal), String.valueOf(idUsuario)});
        Mensaje resultado = null;
        // moveToFirst is false when no row matches, leaving the result null.
        if (cursor.moveToFirst())
        {
            resultado = convertCursorToMensaje(cursor);
        }
        cursor.close();

        return resultado;
    }

    /**
     * Returns up to numeroMensajes messages older than ultimoMensaje, oldest first. A null
     * ultimoMensaje pages from the newest message.
     */
    public List<Mensaje> mensajeGetPaginado(String idUsuarioLocal, String idUsuario, Integer ultimoMensaje, int numeroMensajes)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String SELECT_QUERY =
                "SELECT * FROM " + TABLA_MENSAJES_NOMBRE +
                        " WHERE " + MENSAJES_IDUSUARIO_LOCAL + " = ?" +
                        " AND " + MENSAJES_IDUSUARIO + " = ?";

        if (ultimoMensaje != null)
        {
            SELECT_QUERY +=
                    " AND " + MENSAJES_IDMENSAJE + " < " + ultimoMensaje;
        }

        SELECT_QUERY +=
                " ORDER BY " + MENSAJES_IDMENSAJE + " DESC " +
                        " LIMIT " + numeroMensajes;
        //Se toman los últimos mensajes y se devuelven en orden ascendente
        SELECT_QUERY =
                "SELECT * FROM (" + SELECT_QUERY + ") " +
                        " ORDER BY " + MENSAJES_IDMENSAJE + " ASC";

        // Example with ids 1 to 10, ultimoMensaje 8 and numeroMensajes 3: the inner query takes 7,
        // 6, 5 and the outer query returns 5, 6, 7.
        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(idUsuarioLocal), String.valueOf(idUsuario)});
        List<Mensaje> resultado = new ArrayList<>();

        // An empty list is returned when nothing matches.
        while (cursor.moveToNext())
        {
            resultado.add(convertCursorToMensaje(cursor));
        }
        cursor.close();

        return resultado;
    }


    public Boolean mensajeExistsByPrimaryKey(String idUsuarioLocal, String idUsuario, Integer idMensaje)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        String SELECT_QUERY =
                "SELECT " + MENSAJES_IDMENSAJE + " FROM " + TABLA_MENSAJES_NOMBRE +
                        " WHERE " + MENSAJES_IDUSUARIO_LOCAL + " = ?" +
                        " AND " + MENSAJES_IDUSUARIO + " = ?" +
                        " AND " + MENSAJES_IDMENSAJE + " = " + idMensaje;

        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(idUsuarioLocal), String.valueOf(idUsuario)});

        // The result is true only when at least one row matches the key.
        Boolean existe = cursor.moveToFirst();
        cursor.close();
        return existe;
    }


    public Integer mensajeGetMaxIdMensaje(String idUsuarioLocal, String idUsuario)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String SELECT_QUERY =
                "SELECT MAX(" + MENSAJES_IDMENSAJE + ") " +
                        " FROM " + TABLA_MENSAJES_NOMBRE +
                        " WHERE " + MENSAJES_IDUSUARIO_LOCAL + " = ?" +
                        " AND " + MENSAJES_IDUSUARIO + " = ?";
        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(idUsuarioLocal), String.valueOf(idUsuario)});
        // MAX always yields one row, so moveToFirst succeeds even with no messages; the value then
        // comes from getInt on a NULL column, not from the 0 fallback.
        Integer maximo = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return maximo;
    }

    /**
     * Relies on the column order of CREATE_TABLA_MENSAJES. Column 0 (idUsuarioLocal) is skipped, 1
     * is idUsuario, 2 is idMensaje, and 3 to 5 are applied only when not NULL.
     */
    private Mensaje convertCursorToMensaje(Cursor cursor)
    {
        Mensaje resultado = new Mensaje(cursor.getString(1));
        resultado.setIdMensaje(cursor.getInt(2));

        if (!cursor.isNull(3))
        {
            resultado.setMensaje(cursor.getString(3));
        }
        if (!cursor.isNull(4))
        {
            // Any positive stored value reads as true, so 1 gives true and 0 gives false.
            resultado.setEsMio(cursor.getInt(4) > 0);
        }
        if (!cursor.isNull(5))
        {
            resultado.setFechaUTC(new Date(cursor.getLong(5)));
        }

        return resultado;
    }



    public static Long persistDate(Date date)
    {
        // A null date stays null, so the column is stored as NULL rather than 0.
        return (date != null ? date.getTime() : null);
    }

    public static Integer persistBoolean(Boolean bool)
    {
        // true maps to 1 and false to 0, and null passes through, which keeps the three states
        // distinct in the column.
        return (bool != null ? (bool ? 1 : 0) : null);
    }
}
