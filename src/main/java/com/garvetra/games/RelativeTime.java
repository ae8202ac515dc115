/*
 * Turns a timestamp string in yyyy/MM/dd HH:mm:ss form into a localized "time ago" label. The
 * input and the current time are formatted and re-parsed with the same pattern. Their absolute
 * difference is split into days, hours, minutes and seconds, and the largest nonzero unit picks
 * the label. Under a day the label is in hours or minutes, up to 29 days it is in days, and beyond
 * that it uses 29-day month bands and 360-day year bands.
 */
package com.garvetra.games;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RelativeTime {

    public static String obterTempoRelativo(String dataString, Context context) {
        final String AGORA = context.getString(R.string.agora);
        final String HA = context.getString(R.string.ha)+" ";
        final String MINUTO = " " + context.getString(R.string.min);
        final String DIA = " " + context.getString(R.string.dia);
        final String DIAS = " " + context.getString(R.string.dias);
        final String HORA = " " + context.getString(R.string.hora);
        final String HORAS = " " + context.getString(R.string.horas);
        final String MES = " " + context.getString(R.string.mes);
        final String MESES = " " + context.getString(R.string.meses);
        final String MAIS_UM_ANO = context.getString(R.string.mais_1_ano);
        final String MAIS_DOIS_ANOS = context.getString(R.string.mais_2_ano);
        final String MAIS_TRES_ANOS = context.getString(R.string.mais_3_ano);

        SimpleDateFormat sdf;

        // The marker "SEM", in any letter case, means no date and yields an empty label.
        if(dataString.equalsIgnoreCase("SEM")){
            return "";
        }

        // Parsed in the device's default time zone; the current time below uses the same zone, so
        // the zone cancels out in the difference.
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // If parsing fails the value stays 0, the epoch start, so a malformed string ends up in
        // the over-three-years band.
        long dateInMilliseconds = 0;
        try {
            dateInMilliseconds = sdf.parse(dataString).getTime();
            System.out.println("Date in milli :: " + dateInMilliseconds);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String inputPattern = "yyyy/MM/dd HH:mm:ss";

        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);

        // Formatting the current time and re-parsing it drops the milliseconds, so both sides are
        // compared in whole seconds.
        String agora = inputFormat.format(new Date());

        Calendar data = Calendar.getInstance();
        data.setTimeInMillis(dateInMilliseconds);
        String dateString = inputFormat.format(data.getTime());

        try {
            Date date1 = inputFormat.parse(agora);
            Date date2 = inputFormat.parse(dateString);

            // Math.abs makes a future timestamp produce the same label as a past one at the same
            // distance.
            long diff = Math.abs(date1.getTime() - date2.getTime());
            // Worked example: a difference of 90,061,000 ms gives 1 day, then 3,661,000 ms left
            // gives 1 hour, 61,000 ms gives 1 minute, and 1,000 ms gives 1 second; with diffDays 1
            // the label is HA + 1 + DIA.
            long diffDays = diff / (24 * 60 * 60 * 1000);
            diff %= 24 * 60 * 60 * 1000;
            long diffHours = diff / (60 * 60 * 1000);
            diff %= 60 * 60 * 1000;
            long diffMinutes = diff / (60 * 1000);
            diff %= 60 * 1000;
            long diffSeconds = diff / 1000;

            long tempo = diffSeconds;
            String tipoTempo = "";

            // Under one day the larger nonzero unit of hours and minutes is shown and seconds are
            // ignored; for example, 2 h 40 min gives HA + 2 + HORAS.
            if (diffDays == 0) {
                if (diffHours != 0) {
                    tempo = diffHours;
                    if (tempo == 1) {
                        tipoTempo = HORA;
                    } else {
                        tipoTempo = HORAS;
                    }
                    return HA + tempo + tipoTempo;

                } else {
                    if (diffMinutes != 0) {
                        tempo = diffMinutes;
                        tipoTempo = MINUTO;
                        return HA + tempo + tipoTempo;
                    } else {
                        // A gap under one minute leaves the method through the final return of
                        // AGORA below.
                        if (tempo < 0) {
                            tempo = 0;
                            tipoTempo = " s";
                            return tempo + tipoTempo;
                        } else {
                            if (diffDays > 0 && diffSeconds < 59) {
                                tipoTempo = AGORA;
                                return tipoTempo;
                            }
                        }

                    }
                }
            } else {
                // Days 1 to 29 are shown as days, with the singular DIA only for exactly 1.
                if (diffDays <= 29) {
                    tempo = diffDays;
                    if (tempo == 1) {
                        tipoTempo = DIA;
                    } else {
                        tipoTempo = DIAS;
                    }
                    return HA + tempo + tipoTempo;
                } else if(diffDays > 29 && diffDays <= 58) {
                    tipoTempo = "1"+MES;
                    return HA + tipoTempo;
                } else if(diffDays > 58 && diffDays <= 87) {
                    tipoTempo = "2"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 87 && diffDays <= 116) {
                    tipoTempo = "3"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 116 && diffDays <= 145) {
                    tipoTempo = "4"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 145 && diffDays <= 174) {
                    tipoTempo = "5"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 174 && diffDays <= 203) {
                    tipoTempo = "6"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 203 && diffDays <= 232) {
                    tipoTempo = "7"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 232 && diffDays <= 261) {
                    tipoTempo = "8"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 261 && diffDays <= 290) {
                    tipoTempo = "9"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 290 && diffDays <= 319) {
                    tipoTempo = "10"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 319 && diffDays <= 348) {
                    tipoTempo = "11"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 348 && diffDays <= 360) {
                    tipoTempo = "12"+MESES;
                    return HA + tipoTempo;
                } else if(diffDays > 360 && diffDays <= 720) {
                    tipoTempo = MAIS_UM_ANO;
                    return tipoTempo;
                }
                else if(diffDays > 720 && diffDays <= 1080) {
                    tipoTempo = MAIS_DOIS_ANOS;
                    return tipoTempo;
                } else if(diffDays > 1080) {
                    tipoTempo = MAIS_TRES_ANOS;
                    return tipoTempo;
                }
            }

        } catch (ParseException exception) {
            exception.printStackTrace();
        }

        // Reached for gaps under one minute and when re-parsing fails.
        return AGORA;
    }

}
