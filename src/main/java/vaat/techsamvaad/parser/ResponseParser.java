/*
 * Turns JSON responses into app data. parsePlaces flattens a place-search result into delimited
 * strings. showWeather builds Gujarati display and spoken text from a weather result and hands
 * both to the shared text-to-speech in VaatActivity. Temperatures arrive in Fahrenheit and pass
 * through toCelsius before being shown or spoken. Neither public method lets a JSONException
 * escape: parse errors are printed or logged, and the caller gets a partial list or no reply.
 */
package vaat.techsamvaad.parser;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.model.ChatMessage;

/**
 * Class is responsible to parse the json of weather API or locations API.
 */
public class ResponseParser {

    /**
     * The cast truncates toward zero, e.g. "100" gives 37 (37.7), "0" gives -17 (-17.8) and
     * "72.5" gives 22 (22.5).
     */
    private String toCelsius(String fahrenheit)
    {
        int val = (int) ((Double.parseDouble(fahrenheit)-32)*5/9);
        return String.valueOf(val);
    }

    /**
     * Each entry is name$$address$$latitude$$longitude. For example, a result with name "Park",
     * vicinity "Ring Road", lat 23.02 and lng 72.57 gives "Park$$Ring Road$$23.02$$72.57", and
     * callers split on $$ to read the fields back.
     */
    public ArrayList<String> parsePlaces(String json) {
        ArrayList<String> mArrayList = new ArrayList<String>();

        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(json);
            JSONArray result = jsonObj.getJSONArray("results");
            for (int i = 0; i < result.length(); i++) {


                JSONObject jsonobject = (JSONObject) result.get(i);

                String name = "";
                String address = "";

                // isNull is true both for a missing key and for JSON null, so either case leaves
                // the field as an empty string instead of failing the place.
                if (!jsonobject.isNull("name")) {
                    name = jsonobject.getString("name");
                }

                if (!jsonobject.isNull("vicinity")) {
                    address = jsonobject.getString("vicinity");
                }
                double latitude = Double.parseDouble(jsonobject.getJSONObject("geometry").getJSONObject("location").getString("lat"));
                double longitude = Double.parseDouble(jsonobject.getJSONObject("geometry").getJSONObject("location").getString("lng"));
                // Fails the parse when a place has no reference
                jsonobject.getString("reference");
                mArrayList.add(name+"$$"+address+"$$"+latitude+"$$"+longitude);
            }

        } catch (JSONException e) {
            // A JSONException anywhere, including a place with no geometry or no reference, ends
            // the loop, and the places already added are still returned.
            e.printStackTrace();
        }


        return mArrayList;
    }

    /**
     * type picks the report: "condition" gives the current reading and "forecast" gives forecast
     * entry 1, the second in the array. Any other value returns without a reply.
     */
    public  void showWeather(String jsonObject, String type){
        try {
            org.json.JSONObject queryObj = new org.json.JSONObject(jsonObject).getJSONObject("query");
            org.json.JSONObject resultObj = queryObj.getJSONObject("results");
            org.json.JSONObject channelObj = resultObj.getJSONObject("channel");
            org.json.JSONObject itemObj = channelObj.getJSONObject("item");

            String displayString = "";
            String spokenText ="";

            if (type.equals("condition")){
                org.json.JSONObject conditionObj = itemObj.getJSONObject("condition");
                // The display text separates lines with <br/> tags, while the spoken text repeats
                // only the Celsius temperature.
                displayString = "આજનુ તાપમાન :<br/>તારીખ:  "+conditionObj.getString("date")+
                        "<br/>તાપમાન:  "+toCelsius(conditionObj.getString("temp")) + " °સે" +
                        "<br/>લખાણ:  "+conditionObj.getString("text");

                spokenText = "આજનુ તાપમાન । "+ toCelsius(conditionObj.getString("temp")) +" ડિગ્રી સેલ્સિયસ";


            }

            else if (type.equals("forecast")){
                org.json.JSONArray forecastArrayObj = itemObj.getJSONArray("forecast");
                org.json.JSONObject forecastObj = forecastArrayObj.getJSONObject(1);
                displayString = "કાલનું હવામાન:<br/>તારીખ:  "+forecastObj.getString("date")+
                        "<br/>મહત્તમ:  "+toCelsius(forecastObj.getString("high")) + " °સે" +
                        "<br/>લઘુત્તમ:  "+toCelsius(forecastObj.getString("low")) + " °સે" +
                        "<br/>લખાણ:  "+forecastObj.getString("text");

                spokenText = "કાલનું હવામાન । મહત્તમ " + toCelsius(forecastObj.getString("high"))+" ડિગ્રી સેલ્સિયસ"+
                        " અને લઘુત્તમ"+toCelsius(forecastObj.getString("low"))+" ડિગ્રી સેલ્સિયસ રહેશે";

            }

            else {
                return;
            }


            // The message is marked as coming from the bot and holds only the display text; speak
            // receives the shorter spoken text separately.
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setFromBot(true);
            chatMessage.setText(displayString);
            VaatActivity.textToSpeech.speak(spokenText,chatMessage);

        } catch (JSONException e) {
            Log.d("jsonerror",e.getMessage());

        }
    }
}
