/*
 * Holds a user's profile statistics: identity, last-move time, bombs used, total points, won and
 * lost counts overall and against a rival, two achievement counters, a world rank and three weekly
 * rankings. It is loaded from a server JSON object, or moved between components as a Parcelable,
 * where writeToParcel and the Parcel constructor must list the fields in the same order. The
 * percentage getters turn the won and lost counts into fractions between 0 and 1 for display.
 */
package com.cynovo.mina2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioPerfil implements Parcelable {

    String idUsuario;
    String idFacebook;
    String nombre;
    int estadoConexion;
    Date fechaUltimoMovimiento;
    int bombasUsadas;
    int puntosTotales;
    int partidasGanadas;
    int partidasPerdidas;
    int rankingMundial;
    int partidasGanadasVs;
    int partidasPerdidasVs;
    int logroRival0;
    int logroMas26;
    int rankingSemanal1;
    int rankingSemanal2;
    int rankingSemanal3;

    /**
     * Every key except EC is required; a missing one throws JSONException. A null item leaves all
     * fields at their defaults, including a null date.
     */
    public UsuarioPerfil(JSONObject item) throws JSONException, ParseException {
        super();
        String strDateJs1;

        if (item != null) {

            setNombre(item.getString("NO"));
            setIdUsuario(item.getString("IU"));
            setIdFacebook(item.getString("IF"));

            // Unlike the match row, FUM is read with getString here, so the key must be present
            // even when it carries no date.
            strDateJs1 = item.getString("FUM");
            if (strDateJs1.equals("") || strDateJs1.equals("null") || strDateJs1.equals(null)){
                setFechaUltimoMovimiento(null);
            } else {
                // La fecha llega en UTC
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Parsed as UTC to the minute. Trailing text after the minutes is ignored, and
                // text that does not match the pattern throws ParseException.
                setFechaUltimoMovimiento(dateFormat1.parse(strDateJs1));
            }

            setBombasUsadas(item.getInt("BU"));
            setPuntosTotales(item.getInt("PT"));
            setPartidasGanadas(item.getInt("PG"));
            setPartidasPerdidas(item.getInt("PP"));
            setRankingMundial(item.getInt("RM"));
            setPartidasGanadasVs(item.getInt("PGV"));
            setPartidasPerdidasVs(item.getInt("PPV"));
            // Key L1 feeds logroMas26 and L2 feeds logroRival0, so the key numbers do not follow
            // the setter order below.
            setLogroMas26(item.getInt("L1"));
            setLogroRival0(item.getInt("L2"));
            setRankingSemanal1(item.getInt("RS1"));
            setRankingSemanal2(item.getInt("RS2"));
            setRankingSemanal3(item.getInt("RS3"));
            setEstadoConexion(item.optInt("EC", 0));
        }
    }

    /**
     * The read order mirrors writeToParcel field by field. Reordering only one side would shift
     * every later value into the wrong field.
     */
    public UsuarioPerfil(Parcel pc){
        long longDate;

        setIdUsuario(pc.readString());
        setNombre(pc.readString());
        setIdFacebook(pc.readString());
        // 0 indica que no hay fecha
        longDate = pc.readLong();
        // A date exactly at epoch millisecond 0 would also come back as null, because it is
        // written as the same 0.
        if (longDate != 0)
            setFechaUltimoMovimiento(new Date(longDate));
        setBombasUsadas(pc.readInt());
        setPuntosTotales(pc.readInt());
        setPartidasGanadas(pc.readInt());
        setPartidasPerdidas(pc.readInt());
        setRankingMundial(pc.readInt());
        setPartidasGanadasVs(pc.readInt());
        setPartidasPerdidasVs(pc.readInt());
        setLogroRival0(pc.readInt());
        setLogroMas26(pc.readInt());
        setRankingSemanal1(pc.readInt());
        setRankingSemanal2(pc.readInt());
        setRankingSemanal3(pc.readInt());
        setEstadoConexion(pc.readInt());
    }

    public void setNombre(String value){
        this.nombre = value;
    }
    public String getNombre(){
        return this.nombre;
    }

    public void setIdUsuario(String value){
        this.idUsuario = value;
    }
    public String getIdUsuario(){
        return this.idUsuario;
    }

    public void setIdFacebook(String value){
        this.idFacebook = value;
    }
    public String getIdFacebook(){
        return this.idFacebook;
    }

    public void setFechaUltimoMovimiento(Date value){
        this.fechaUltimoMovimiento = value;
    }
    public Date getFechaUltimoMovimiento(){
        return this.fechaUltimoMovimiento;
    }

    public void setBombasUsadas(int value){
        this.bombasUsadas = value;
    }
    public int getBombasUsadas(){
        return bombasUsadas;
    }

    public void setPuntosTotales(int value){
        this.puntosTotales = value;
    }
    public int getPuntosTotales(){
        return puntosTotales;
    }

    public void setPartidasGanadas(int value){
        this.partidasGanadas = value;
    }
    public int getPartidasGanadas(){
        return partidasGanadas;
    }

    public void setPartidasPerdidas(int value){
        this.partidasPerdidas = value;
    }
    public int getPartidasPerdidas(){
        return partidasPerdidas;
    }

    public void setRankingMundial(int value){
        this.rankingMundial = value;
    }
    public int getRankingMundial(){
        return rankingMundial;
    }

    public void setPartidasGanadasVs(int value){
        this.partidasGanadasVs = value;
    }
    public int getPartidasGanadasVs(){
        return partidasGanadasVs;
    }

    public void setPartidasPerdidasVs(int value){
        this.partidasPerdidasVs = value;
    }
    public int getPartidasPerdidasVs(){
        return partidasPerdidasVs;
    }

    public void setLogroRival0(int value){
        this.logroRival0 = value;
    }
    public int getLogroRival0(){
        return logroRival0;
    }

    public void setLogroMas26(int value){
        this.logroMas26 = value;
    }
    public int getLogroMas26(){
        return logroMas26;
    }

    public void setRankingSemanal1(int value){
        this.rankingSemanal1 = value;
    }
    public int getRankingSemanal1(){
        return rankingSemanal1;
    }

    public void setRankingSemanal2(int value){
        this.rankingSemanal2 = value;
    }
    public int getRankingSemanal2(){
        return rankingSemanal2;
    }

    public void setRankingSemanal3(int value){
        this.rankingSemanal3 = value;
    }
    public int getRankingSemanal3(){
        return rankingSemanal3;
    }

    public void setEstadoConexion(int value){
        this.estadoConexion = value;
    }
    public int getEstadoConexion(){
        return this.estadoConexion;
    }

    /**
     * Returns wins divided by games played. For example, 3 won and 1 lost gives 3 / 4 = 0.75.
     * Equal counts, including 0 and 0, return 0.5 directly, which also avoids dividing by zero
     * when no games were played.
     */
    public float getPartidasGanadasPorcentaje(){
        if (partidasPerdidas == partidasGanadas){
            return 0.5f;
        } else {
            return (float)partidasGanadas / (float)(partidasGanadas + partidasPerdidas);
        }
    }

    /**
     * Mirrors the wins fraction, so the two always add up to 1. For example, 3 won and 1 lost
     * gives 1 / 4 = 0.25.
     */
    public float getPartidasPerdidasPorcentaje(){
        if (partidasPerdidas == partidasGanadas){
            return 0.5f;
        } else {
            return (float) partidasPerdidas / (float)(partidasGanadas + partidasPerdidas);
        }
    }

    /**
     * Uses the same rule with the rival counts. For example, 2 won and 6 lost gives 2 / 8 = 0.25,
     * and equal counts give 0.5.
     */
    public float getPartidasGanadasVsPorcentaje(){
        if (partidasPerdidasVs == partidasGanadasVs){
            return 0.5f;
        } else {
            return (float) partidasGanadasVs / (float)(partidasGanadasVs + partidasPerdidasVs);
        }
    }

    /**
     * Complement of the rival wins fraction. With 2 won and 6 lost it gives 0.75.
     */
    public float getPartidasPerdidasVsPorcentaje(){
        if (partidasPerdidasVs == partidasGanadasVs){
            return 0.5f;
        } else {
            return (float) partidasPerdidasVs / (float)(partidasGanadasVs + partidasPerdidasVs);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getIdUsuario());
        dest.writeString(this.getNombre());
        dest.writeString(this.getIdFacebook());
        // A missing date is written as 0, the value the Parcel constructor treats as no date.
        if (this.getFechaUltimoMovimiento() != null) {
            dest.writeLong(this.getFechaUltimoMovimiento().getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeInt(this.getBombasUsadas());
        dest.writeInt(this.getPuntosTotales());
        dest.writeInt(this.getPartidasGanadas());
        dest.writeInt(this.getPartidasPerdidas());
        dest.writeInt(this.getRankingMundial());
        dest.writeInt(this.getPartidasGanadasVs());
        dest.writeInt(this.getPartidasPerdidasVs());
        // logroRival0 is written before logroMas26 here. The Parcel constructor reads them in that
        // same order.
        dest.writeInt(this.getLogroRival0());
        dest.writeInt(this.getLogroMas26());
        dest.writeInt(this.getRankingSemanal1());
        dest.writeInt(this.getRankingSemanal2());
        dest.writeInt(this.getRankingSemanal3());
        dest.writeInt(this.getEstadoConexion());
    }

    // Creator
    public static final Parcelable.Creator<UsuarioPerfil> CREATOR = new Parcelable.Creator<UsuarioPerfil>() {

        @Override
        public UsuarioPerfil createFromParcel(Parcel source) {
            return new UsuarioPerfil(source);
        }

        @Override
        public UsuarioPerfil[] newArray(int size) {
            return new UsuarioPerfil[size];
        }
    };
}
