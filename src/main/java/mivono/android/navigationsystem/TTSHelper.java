/*
 * Runs the device text-to-speech engine and turns its installed voices into a delimited list for
 * NavigationSystem. startTTSEngine creates the engine, and its onInit callback later records
 * whether the engine is ready. onCheckTTSDataResult stores the available locales; both it and the
 * broadcast for newly installed voice data ask NavigationSystem for a voice update. getTTSVoices
 * matches requested language specs against those locales, returns "spec,name,info" entries and
 * refills ttsVoicesMap. setTextToSpeechVoice uses that map to turn a display name back into a
 * locale. Voice selection and the engine feature queries wait for successful initialization.
 */
package mivono.android.navigationsystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TTSHelper extends BroadcastReceiver {

  // Fields
  
  public TextToSpeech textToSpeech;
  /**
   * Holds one of three states: null before onInit has run or after a restart, true after a
   * successful init, false after an init error; readers check for null before unboxing.
   */
  public Boolean isTextToSpeechInitialized;
  public String currentTTSEngine = "";
  /**
   * Replaced as a whole by onCheckTTSDataResult; getTTSVoices works on a copy and leaves this list
   * unchanged.
   */
  private ArrayList<Locale> availableTTSLanguages =  new ArrayList<Locale>();
  /**
   * Keyed by the display name from buildVoiceName and cleared on each getTTSVoices call, so only
   * names from the latest call resolve; a repeated display name keeps the last locale put.
   */
  private Map<String, Locale> ttsVoicesMap = new TreeMap<String, Locale>();
  private NavigationSystem navigationSystem = NavigationSystem.getInstance();
  /**
   * Below this API level startTTSEngine returns without creating an engine.
   */
  public static final int minSDKVer = 14;

  // Methods
  
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED)) {
    	Logger.LogI("ACTION_TTS_DATA_INSTALLED: " + intent.getAction());
      navigationSystem.askTTSVoicesUpdate();
    }
  }
  
  public void register(Context context) {
	  Logger.LogI("TTSHelper registered a receiver!!");
	  // Listens only for the voice-data-installed broadcast; pair it with unregister on the same
	  // context.
	  context.registerReceiver(this,
      new IntentFilter(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
  }
  
  public void unregister(Context context) {
	  Logger.LogI("TTSHelper unregistered a receiver!!");
	  context.unregisterReceiver(this);
  }
  
  /**
   * Any result other than CHECK_VOICE_DATA_PASS empties the locale list; in both cases the voice
   * update is requested, so the list shown matches the new state.
   */
  public void onCheckTTSDataResult(int resultCode, Intent data) {
    switch (resultCode) {
      case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
    	Logger.LogI("onCheckTTSDataResult data pass");
        availableTTSLanguages = extractTTSLanguages(data);
        break;
      default:
    	Logger.LogE("onCheckTTSDataResult got a failure.");
        availableTTSLanguages = new ArrayList<Locale>();
        break;
    }
    
    navigationSystem.askTTSVoicesUpdate();
  }

  public ArrayList<Locale> extractTTSLanguages(Intent data) {
    ArrayList<Locale> locales = new ArrayList<Locale>();
    // Without the extra, the returned list is empty; otherwise each voice string becomes a Locale
    // through NavigationSystem.buildLocale, in order.
    if (data.hasExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES)) {
      ArrayList<String> aVoices = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
      Logger.LogI("availableVoices for " + textToSpeech.getDefaultEngine() + " : ");
      
      for (int i =0; i < aVoices.size(); i++) {
        Locale locale = NavigationSystem.buildLocale(aVoices.get(i));
        locales.add(locale);
        Logger.LogI(locale.toString() + ", " + locale.getDisplayName(locale));
      }
    }
    return locales;
  }

  public void setTextToSpeechVoice(String voice) {
	  Logger.LogI("setTextToSpeechVoice " + voice);
    // Until onInit has reported success this only logs, and the engine keeps its current language.
    if ((isTextToSpeechInitialized != null) && isTextToSpeechInitialized) {
      Locale targetLocale = ttsVoicesMap.get(voice);

      // Unknown names include any display name from before the latest getTTSVoices call.
      if (targetLocale == null) {
    	Logger.LogI("non supported voice " + voice);
        return;
      }

      // setLanguage is called only when the engine has no language or a different one.
      if (textToSpeech.getLanguage() == null || !NavigationSystem.areLocalesEqual(targetLocale, textToSpeech.getLanguage())) {
        int status = textToSpeech.setLanguage(targetLocale);
        Logger.LogI("status = " + status);
    	  
        // An unsupported or missing-data result is only logged; nothing is retried.
        if (status == TextToSpeech.LANG_MISSING_DATA || status == TextToSpeech.LANG_NOT_SUPPORTED) {
          Logger.LogI("pronounceText: locale " + targetLocale + " is not supported");
        }
      }
    }
    else {
      Logger.LogI("text to speech not initialized");
    }
  }

  /**
   * Resetting readiness to null makes the new engine count as not ready until its own onInit
   * fires.
   */
  public void restartTTSEngine() {
    if (textToSpeech != null) {
      textToSpeech.shutdown();
      textToSpeech = null;
      isTextToSpeechInitialized = null;
    }
    
    startTTSEngine();
  }
  
  void startTTSEngine() {
	  Logger.LogI("startTTSEngine");
    if (Build.VERSION.SDK_INT < minSDKVer) {
      return;
    }
  
    // onInit arrives asynchronously, so readiness is unknown when this constructor returns.
    textToSpeech = new TextToSpeech(NavigationSystem.getContext(),
      new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
          if (status != TextToSpeech.ERROR) {
        	isTextToSpeechInitialized = true;
          }
          else {
        	Logger.LogE("error tts initizliztion");
            isTextToSpeechInitialized = false;
          }        
        }
    });
    
    // If no default engine is reported, currentTTSEngine keeps its previous value.
    if (textToSpeech.getDefaultEngine() != null) {
      currentTTSEngine = textToSpeech.getDefaultEngine();
    }
  }
  
  /**
   * Trace for a spec with no country and available voices for that language with no country, with
   * country A and with country B: the first pass takes the countryless voice, and the second takes
   * the A and B voices. A spec that names country A matches only the A voice in the first pass and
   * skips the second pass.
   */
  public String getTTSVoices(String languages) {
	  
	//Example of languageSpecifications: "heb_ISR;  rus;fra_FRA"
    Logger.LogI("getTTSVoices " + languages);
    
    String resultString = "";
    char voiceDelimiter = ';';
    // working copy of all the available TTS languages; matched ones are removed from it
    ArrayList<Locale> availableLanguages = new ArrayList<Locale>(availableTTSLanguages);
    ttsVoicesMap.clear();
    
    //languageSpecifications will have an array with for example {"heb_ISR", "  rus", "fra_FRA"}
    String[] languageSpecifications = languages.split(Character.toString(voiceDelimiter));
    
    
    for (int i=0;i<languageSpecifications.length;i++) {
      Locale targetLocale = NavigationSystem.buildLocale(languageSpecifications[i]);
      
      // The raw piece, surrounding spaces included, is echoed back as each entry's first field.
      String targetLocaleString = languageSpecifications[i];

      for (int j = 0; j < availableLanguages.size(); j++) {
        Locale locale = availableLanguages.get(j);
        if (targetLocale.getISO3Language().equals(locale.getISO3Language())) {
          // Matches when both countries are empty or both are the same code.
          if ((targetLocale.getISO3Country().isEmpty() && locale.getISO3Country().isEmpty()) ||
              (targetLocale.getISO3Country().equals(locale.getISO3Country()))) {
            String displayedVoiceName = buildVoiceName(locale);
            String extraInformation = getExtraInformationForVoice(locale);
            resultString = addTTSVoiceToResultString(targetLocaleString, displayedVoiceName, extraInformation, resultString);
            // Each voice is removed once matched, so no two specs can list it.
            availableLanguages.remove(j);
            ttsVoicesMap.put(displayedVoiceName, locale);
            // stay on the same index, the next element moved into it
            j--;
          }
        }
      }
      // This second pass runs only for specs without a country and takes every remaining voice of
      // that language, so exact matches from the first pass are listed first.
      for (int j = 0; j < availableLanguages.size(); j++) {
        Locale locale = availableLanguages.get(j);
        if (targetLocale.getISO3Language().equals(locale.getISO3Language()) && targetLocale.getISO3Country().isEmpty()) {
          String displayedVoiceName = buildVoiceName(locale);
          String extraInformation = getExtraInformationForVoice(locale);
          resultString = addTTSVoiceToResultString(targetLocaleString, displayedVoiceName, extraInformation, resultString);
          availableLanguages.remove(j);
          ttsVoicesMap.put(displayedVoiceName, locale);
          // stay on the same index, the next element moved into it
          j--;
        }
      }
    }
    Logger.LogI("getTTSVoices result: " + resultString);
    // Voices that no spec requested are only logged.
    Logger.LogI("getTTSVoices reminder: " + availableLanguages);
    return resultString;
  }
  
  private boolean doesVoiceRequireNetworkConnection(Locale voice) {
    // Engines on older API levels cannot be queried for features, so their voices are treated as
    // not needing a network.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
      return false;
    }
    
    if ((isTextToSpeechInitialized != null) && isTextToSpeechInitialized) {
      final Set<String> features = textToSpeech.getFeatures(voice);
      Logger.LogI("doesVoiceRequireNetworkConnection " + features);
      // A voice needs the network only if it offers network synthesis and lacks embedded
      // synthesis; an empty feature set or an engine that is not ready counts as not needing one.
      if (! features.isEmpty()) {
        if (features.contains(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS)
            && (! features.contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS))) {
          return true;
        }
      }
    }
    return false;
  }
  
  private String getExtraInformationForVoice(Locale voice) {
    if (doesVoiceRequireNetworkConnection(voice)){
      // This returns a message key, not display text; an empty string means there is nothing
      // extra.
      return "Options.Sounds.TTS.VoiceRequiresNetworkConnection";
    }
    return "";
  }
  
  /**
   * Example: with an empty resultString, the call ("fra_FRA", "Name", "") gives "fra_FRA,Name,";
   * the next call adds ";" and then its own entry.
   */
  public String addTTSVoiceToResultString(String fixedVoiceName, String displayName, String extraInformation, String resultString) {
    char voiceDelimiterChar = ';';
    char infoDelimiterChar = ',';
    
    // Both delimiters in the name and the extra are turned into '-', so splitting on ';' and ','
    // stays unambiguous.
    displayName = displayName.replace(voiceDelimiterChar, '-').replace(infoDelimiterChar, '-');
    extraInformation = extraInformation.replace(voiceDelimiterChar, '-').replace(infoDelimiterChar, '-');
    
    if (!resultString.isEmpty()) {
      resultString = resultString + Character.toString(voiceDelimiterChar);
    }
    
    resultString = resultString + fixedVoiceName + Character.toString(infoDelimiterChar);
    resultString = resultString + displayName + Character.toString(infoDelimiterChar) + extraInformation;

    return resultString;
  }
  
  /**
   * Gives "Language (Country) - Variant". Language and country are shown in the locale's own
   * language, each part is title-cased by NavigationSystem.toTitleCase, and empty parts are left
   * out.
   */
  public String buildVoiceName(Locale locale) {
    //builds a display name from the locale's language, country and variant
    String result = "";
  
    result = result + NavigationSystem.toTitleCase(locale.getDisplayLanguage(locale));
  
    if (!locale.getDisplayCountry(locale).isEmpty()) {
      result = result + " (" + NavigationSystem.toTitleCase(locale.getDisplayCountry(locale)) + ")";
    }
    if (!locale.getVariant().isEmpty()) {
      result = result + " - " + NavigationSystem.toTitleCase(locale.getVariant());
    }

    return result;
  }
  
  /**
   * Unlike doesVoiceRequireNetworkConnection, an engine that is not ready counts as not offline,
   * while older API levels and an empty feature set count as offline.
   */
  public boolean isTTSLocaleAvailableOffline(Locale locale){
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
      return true;
    }
    if ((isTextToSpeechInitialized != null) && isTextToSpeechInitialized) {
    	  final Set<String> features = textToSpeech.getFeatures(locale);
      // A non-empty feature set counts as offline only when it includes embedded synthesis.
      if (! features.isEmpty()){
        if (features.contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS))
        {
          return true;
        }
        return false;
      }
      return true;
    }
    //if tts is not initialized, return false.
    return false;
  }
}
