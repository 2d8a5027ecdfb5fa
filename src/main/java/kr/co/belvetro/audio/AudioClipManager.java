package kr.co.belvetro.audio;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;

/**
 * Acts as the interconnection between a user and all
 * associated AudioClip objects available. The class can play,
 * stop single clips or all clips.
 */
public class AudioClipManager extends BaseActivity {

	// Sound list holding the different AudioClips we are interested in.
	private volatile HashMap<String, AudioClip> mSounds = new HashMap<String, AudioClip>();
	// Our application context to get easy access to resources.
	private Context pContext;
	// Max number of clips allowed at a time.
	private int MAX_CLIPS = 20;
	// The current number clips in the player.
	private int mClipCount = 0;
	/**
	 * Single shared instance created lazily by getInstance.
	 */
	private static AudioClipManager am = null;
	private boolean mute = false;
	private boolean controll = true;
	private boolean guide = true;
	
	private HashMap<String, Integer> ridMap;
	private HashMap<String, Integer> ridMap2;
	

	/**
	 * Initializes the manager with our application
	 * context for resource lookups.
	 * @param context
	 */
	private AudioClipManager(Context context) {
		// The stored context is used for every AudioClip this manager creates.
		pContext = context;
		addMap();
	}
	
	/**
	 * The context from the first call is kept for the life of the instance; contexts passed on
	 * later calls are ignored.
	 */
	public static AudioClipManager getInstance(Context context) {
		if(am == null) {
			am = new AudioClipManager(context);
			return am;
		} else {
			return am;
		}
	}
	
	/**
	 * A null argument throws when auto-unboxed into the primitive field.
	 */
	public void mute(Boolean mode){
		mute = mode;
	}
	
	/**
	 * A null argument throws when auto-unboxed; false suppresses sounds started with the flag
	 * controll.
	 */
	public void controll(Boolean mode){
		controll = mode;
	}
	
	/**
	 * A null argument throws when auto-unboxed; false suppresses sounds started with the flag
	 * guide.
	 */
	public void guide(Boolean mode){
		guide = mode;
	}
	
	public boolean getMute(){
		return mute;
	}
	
	public boolean getControll(){
		return controll;
	}
	
	public boolean getGuide(){
		return guide;
	}

	/**
	 * Attempts to start the sound registered under the given key.
	 * @param file The sound key.
	 */
	public synchronized void startSound(String file) {
		// A key already held replays its existing clip and leaves the count unchanged, so each key
		// maps to at most one AudioClip at a time.
		if (this.mSounds.containsKey(file)) {
			mSounds.get(file).play();
		}else{
		// Eviction starts once MAX_CLIPS clips are held, and it runs before the key is looked up,
		// so an unknown key can still evict a clip.
		if (mClipCount >= MAX_CLIPS) {
			// Try to kill one clip before adding a new one.
			int i = mSounds.size() - 1;

			// Extract a key from this sound hash table.
			String key = (String) mSounds.keySet().toArray()[i];
			// Release the sound.
			AudioClip clip = mSounds.remove(key);
			clip.release();
			// Adjust our current sound count.
			mClipCount--;
		}
		
		// Zero is never a valid Android resource id, so it marks a key that has no entry in
		// ridMap; nothing is created or counted for it.
		int rid = ridMap.containsKey(file) ? ridMap.get(file).intValue() : 0;
		if(rid == 0)
			Log.d("d0", "@Error : StartSound(Not Defined Resource - " + file + ")");
		else {
		// Create the sound and get the id associated with it.
		AudioClip clip = new AudioClip(pContext, rid);
		// Start playing the sound.
		clip.play();
		// Add the Sound, and id to the list.
		mSounds.put(file, clip);
		// Update our number of sounds.
		mClipCount++;
		}
		}
	}
	
	// Plays the sound unless muted or its flag's category (guide / controll) is switched off.
	public synchronized void startSound(String file, String flag) {
		// The flag is compared case-insensitively and only when its category is off, so a null
		// flag throws only if guide or controll is false; any other flag value is suppressed by
		// mute alone.
		if((!guide && flag.equalsIgnoreCase("guide") == true) || ((!controll && flag.equalsIgnoreCase("controll") == true) || mute == true)){
			
		} else {
		if (this.mSounds.containsKey(file)) {
			mSounds.get(file).play();
		}else{
		// Same eviction rule as the single-argument version: with a cap of 20, the 21st distinct
		// key is the first to push a clip out.
		if (mClipCount >= MAX_CLIPS) {
			// Try to kill one clip before adding a new one.
			int i = mSounds.size() - 1;

			// Extract a key from this sound hash table.
			String key = (String) mSounds.keySet().toArray()[i];
			// Release the sound.
			AudioClip clip = mSounds.remove(key);
			clip.release();
			// Adjust our current sound count.
			mClipCount--;
		}
		
		int rid = ridMap.containsKey(file) ? ridMap.get(file).intValue() : 0;
		if(rid == 0)
			Log.d("d0", "@Error : StartSound(Not Defined Resource - " + file + ")");
		else {
		// Create the sound and get the id associated with it.
		AudioClip clip = new AudioClip(pContext, rid);
		// Start playing the sound.
		clip.play();
		// Add the Sound, and id to the list.
		mSounds.put(file, clip);
		// Update our number of sounds.
		mClipCount++;
		}
		}
		}
	}
	
	/**
	 * Returns -1 for a key not in ridMap2, unlike ridMap lookups in startSound, which treat a
	 * missing key as 0.
	 */
	public int getRidMap2(final String key) {
		if(ridMap2.containsKey(key)) {
			return ridMap2.get(key);
		} else return -1;
	}

	/**
	 * Attempts to stop the sound registered under the given key.
	 * @param file The sound key.
	 */
	public synchronized void stopSound(String file) {
		// The clip is stopped before it is removed and released, and the count drops by one so it
		// stays equal to the number of held clips.
		if (mSounds.containsKey(file)) {
			// Stop and release the sound.
			mSounds.get(file).stop();
			// Removal returns the same clip that was just stopped.
			AudioClip clip = mSounds.remove(file);
			clip.release();
			mClipCount--;

		} else
			Log.d("d0", "@error: stopSound(null)");
	}

	/**
	 * Stops, releases and drops all the AudioClips held by this manager and rebuilds the resource
	 * map.
	 */
	public synchronized void stopSound() {
		if (!(mSounds.isEmpty())) {
			for (AudioClip clip : mSounds.values()) {
				clip.stop();
				clip.release();
			}
			mSounds.clear();
		}
		// The count is reset with the map, keeping mClipCount equal to the map size.
		mClipCount = 0;

		// Fresh ridMap and ridMap2 instances replace the old ones, so the maps are rebuilt from
		// the entries below.
		addMap();
	}

	private void addMap() {
		// Both maps are recreated on every call rather than cleared, so callers holding a
		// reference to an old map see none of the new entries.
		ridMap = new HashMap<String, Integer>();
		ridMap2 = new HashMap<String, Integer>();

		// Each key must be unique; a later put with the same key replaces the earlier resource id.
		ridMap.put("start2", R.raw.main_start05);
		ridMap.put("e_color", R.raw.effect_color_change);
		ridMap.put("e_color2", R.raw.effect_color_change_re);
		ridMap.put("e_come", R.raw.effect_doll_comming);
		ridMap.put("e_out", R.raw.effect_doll_out);
		ridMap.put("e_photo", R.raw.effect_photo_save);
		ridMap.put("e_photo2", R.raw.effect_photo_save_re);
		ridMap.put("e_select", R.raw.effect_select_start);
		ridMap.put("e_select2", R.raw.effect_select_start_re);
		ridMap.put("e_touch", R.raw.effect_touch_re);
		ridMap.put("e_stage_start", R.raw.effect_stage_start);
		ridMap.put("e_stage_change", R.raw.effect_stage_change);

		ridMap.put("t1", R.raw.princess_theme_introduction);
		ridMap.put("princess_theme", R.raw.princess_theme);
		//Hermes
		ridMap.put("princess_hermes_introduction", R.raw.princess_hermes_introduction);
		ridMap.put("princess_hermes_01", R.raw.princess_hermes_01);
		ridMap.put("princess_hermes_02", R.raw.princess_hermes_02);
		//Julia
		ridMap.put("princess_julia_introduction", R.raw.princess_julia_introduction);
		ridMap.put("princess_julia_01", R.raw.princess_julia_01);
		ridMap.put("princess_julia_02", R.raw.princess_julia_02);
		//Louis
		ridMap.put("princess_louis_introduction", R.raw.princess_louis_introduction);
		ridMap.put("princess_louis_01", R.raw.princess_louis_01);
		ridMap.put("princess_louis_02", R.raw.princess_louis_02);
		//Olivia
		ridMap.put("princess_olivia_introduction", R.raw.princess_olivia_introduction);
		ridMap.put("princess_olivia_01", R.raw.princess_olivia_01);
		ridMap.put("princess_olivia_02", R.raw.princess_olivia_02);
		//Ringkey
		ridMap.put("princess_ringkey_introduction", R.raw.princess_ringkey_introduction);
		ridMap.put("princess_ringkey_01", R.raw.princess_ringkey_01);
		ridMap.put("princess_ringkey_02", R.raw.princess_ringkey_02);
		//Jejus
		ridMap.put("princess_jejus_introduction", R.raw.princess_jejus_introduction);
		ridMap.put("princess_jejus_01", R.raw.princess_jejus_01);
		ridMap.put("princess_jejus_02", R.raw.princess_jejus_02);
		
		
		ridMap.put("t3", R.raw.animal_theme_introduction);
		ridMap.put("animal_theme", R.raw.animal_theme);
		// 1 Dog,
		ridMap.put("animal_dog_introduction", R.raw.animal_dog_introduction);
		ridMap.put("animal_dog_emotion", R.raw.animal_dog_emotion);
		// 2 Gorilla
		ridMap.put("animal_gorilla_introduction", R.raw.animal_gorilla_introduction);
		ridMap.put("animal_gorilla_emotion", R.raw.animal_gorilla_emotion);
		// 3 Europaeus
		ridMap.put("animal_europaeus_introduction", R.raw.animal_europaeus_introduction);
		ridMap.put("animal_europaeus_emotion", R.raw.animal_europaeus_emotion);
		// 4 Cat
		ridMap.put("animal_cat_introduction", R.raw.animal_cat_introduction);
		ridMap.put("animal_cat_emotion", R.raw.animal_cat_emotion);
		// 5 Giraffe
		ridMap.put("animal_giraffe_introduction", R.raw.animal_giraffe_introduction);
		ridMap.put("animal_giraffe_emotion", R.raw.animal_giraffe_emotion);
		// 6 Horse
		ridMap.put("animal_horse_introduction", R.raw.animal_horse_introduction);
		ridMap.put("animal_horse_emotion", R.raw.animal_horse_emotion);
		// 7 Snake
		ridMap.put("animal_snake_introduction", R.raw.animal_snake_introduction);
		ridMap.put("animal_snake_emotion", R.raw.animal_snake_emotion);
		// 8 Fish
		ridMap.put("animal_fish_introduction", R.raw.animal_fish_introduction);
		ridMap.put("animal_fish_emotion", R.raw.animal_fish_emotion);
		// 9 Deer
		ridMap.put("animal_deer_introduction", R.raw.animal_deer_introduction);
		ridMap.put("animal_deer_emotion", R.raw.animal_deer_emotion);
		// 10 Lion
		ridMap.put("animal_lion_introduction", R.raw.animal_lion_introduction);
		ridMap.put("animal_lion_emotion", R.raw.animal_lion_emotion);
		// 11 Bird
		ridMap.put("animal_bird_introduction", R.raw.animal_bird_introduction);
		ridMap.put("animal_bird_emotion", R.raw.animal_bird_emotion);
		// 12 Monkey
		ridMap.put("animal_monkey_introduction", R.raw.animal_monkey_introduction);
		ridMap.put("animal_monkey_emotion", R.raw.animal_monkey_emotion);
		// 13 Elephant
		ridMap.put("animal_elephant_introduction", R.raw.animal_elephant_introduction);
		ridMap.put("animal_elephant_emotion", R.raw.animal_elephant_emotion);
		// 14 Rabbit
		ridMap.put("animal_rabbit_introduction", R.raw.animal_rabbit_introduction);
		ridMap.put("animal_rabbit_emotion", R.raw.animal_rabbit_emotion);
		// 15 Tiger
		ridMap.put("animal_tiger_introduction", R.raw.animal_tiger_introduction);
		ridMap.put("animal_tiger_emotion", R.raw.animal_tiger_emotion);
		// 16 Triceratops
		ridMap.put("animal_triceratops_introduction", R.raw.animal_triceratops_introduction);
		ridMap.put("animal_triceratops_emotion", R.raw.animal_triceratops_emotion);
		// 17 Tyrannosaurus
		ridMap.put("animal_tyrannosaurus_introduction", R.raw.animal_tyrannosaurus_introduction);
		ridMap.put("animal_tyrannosaurus_emotion", R.raw.animal_tyrannosaurus_emotion);
		// 18 Pteranodon
		ridMap.put("animal_pteranodon_introduction", R.raw.animal_pteranodon_introduction);
		ridMap.put("animal_pteranodon_emotion", R.raw.animal_pteranodon_emotion);
		// 19 Stegosaurus
		ridMap.put("animal_stegosaurus_introduction", R.raw.animal_stegosaurus_introduction);
		ridMap.put("animal_stegosaurus_emotion", R.raw.animal_stegosaurus_emotion);
		// 20 Brachiosaurus
		ridMap.put("animal_brachiosaurus_introduction", R.raw.animal_brachiosaurus_introduction);
		ridMap.put("animal_brachiosaurus_emotion", R.raw.animal_brachiosaurus_emotion);
		
		
		//// scene2
		ridMap.put("t2", R.raw.frineds_theme_introduction);
		ridMap.put("frineds_theme", R.raw.travel_theme);

		ridMap.put("frineds_book_introduction", R.raw.frineds_book_introduction);
		ridMap.put("frineds_caca_introduction", R.raw.frineds_caca_introduction);
		ridMap.put("frineds_car_introduction", R.raw.frineds_car_introduction);
		ridMap.put("frineds_clock_introduction", R.raw.frineds_clock_introduction);
		ridMap.put("frineds_flowerntree_introduction", R.raw.frineds_flowerntree_introduction);
		ridMap.put("frineds_ghost_introduction", R.raw.frineds_ghost_introduction);
		ridMap.put("frineds_mirror_introduction", R.raw.frineds_mirror_introduction);
		ridMap.put("frineds_robot_introduction", R.raw.frineds_robot_introduction);
		ridMap.put("frineds_stone_introduction", R.raw.frineds_stone_introduction);
		ridMap.put("frineds_sunmoonstar_introduction", R.raw.frineds_sunmoonstar_introduction);
		ridMap.put("frineds_weather_introduction", R.raw.frineds_weather_introduction);
		ridMap.put("frineds_yamyam_introduction", R.raw.frineds_yamyam_introduction);

		ridMap.put("frineds_book_01", R.raw.frineds_book_01);
		ridMap.put("frineds_book_02", R.raw.frineds_book_02);
		ridMap.put("frineds_book_03", R.raw.frineds_book_03);

		ridMap.put("frineds_car_01", R.raw.frineds_car_01);
		ridMap.put("frineds_robot_01", R.raw.frineds_robot_01);

		ridMap.put("frineds_weather_wind", R.raw.frineds_weather_wind);
		ridMap.put("frineds_weather_cloud", R.raw.frineds_weather_cloud);
		ridMap.put("frineds_weather_rainbow", R.raw.frineds_weather_rainbow);
		ridMap.put("frineds_weather_rain", R.raw.frineds_weather_rain);
		ridMap.put("frineds_weather_thunder", R.raw.frineds_weather_thunder);

		ridMap.put("frineds_sunmoonstar_01", R.raw.frineds_sunmoonstar_01);
		ridMap.put("frineds_ghost_01", R.raw.frineds_ghost_01);

		ridMap.put("frineds_clock_01", R.raw.frineds_clock_01);
		ridMap.put("frineds_clock_02", R.raw.frineds_clock_02);
		
		ridMap.put("frineds_flowerntree_01", R.raw.frineds_flowerntree_01);
		ridMap.put("frineds_yamyam_01", R.raw.frineds_yamyam_01);
		ridMap.put("frineds_mirror_01", R.raw.frineds_mirror_01);
		ridMap.put("frineds_stone_01", R.raw.frineds_stone_01);
		ridMap.put("frineds_caca_01", R.raw.frineds_caca_01);
		
		// scene 3
		ridMap.put("t4", R.raw.iwill_theme_introduction);
		ridMap.put("iwill_theme", R.raw.iwill_theme);
		ridMap.put("iwill_me_01", R.raw.iwill_me_01);
		ridMap.put("iwill_me_02", R.raw.iwill_me_02);
		ridMap.put("iwill_me_introduction", R.raw.iwill_me_introduction);

		ridMap.put("iwill_sister_01", R.raw.iwill_sister_01);
		ridMap.put("iwill_sister_02", R.raw.iwill_sister_02);
		ridMap.put("iwill_sister_introduction", R.raw.iwill_sister_introduction);

		ridMap.put("iwill_baby_01", R.raw.iwill_baby_01);
		ridMap.put("iwill_baby_02", R.raw.iwill_baby_02);
		ridMap.put("iwill_baby_introduction", R.raw.iwill_baby_introduction);

		ridMap.put("iwill_papa_01", R.raw.iwill_papa_01);
		ridMap.put("iwill_papa_introduction", R.raw.iwill_papa_introduction);

		ridMap.put("iwill_mama_01", R.raw.iwill_mama_01);
		ridMap.put("iwill_mama_02", R.raw.iwill_mama_02);
		ridMap.put("iwill_mama_introduction", R.raw.iwill_mama_introduction);

		// 4 Scene
		ridMap.put("t5", R.raw.travel_theme_introduction);
		ridMap.put("travel_theme", R.raw.frineds_theme);

		// Introduction
		ridMap.put("travel_alice_introduction", R.raw.travel_alice_introduction);
		ridMap.put("travel_james_introduction", R.raw.travel_james_introduction);
		ridMap.put("travel_minjun_introduction", R.raw.travel_minjun_introduction);
		ridMap.put("travel_samantha_introduction", R.raw.travel_samantha_introduction);
		ridMap.put("travel_seoyeon_introduction", R.raw.travel_seoyeon_introduction);
		ridMap.put("travel_toby_introduction", R.raw.travel_toby_introduction);

		// minjun
		ridMap.put("travel_minjun_01", R.raw.travel_minjun_01);
		ridMap.put("travel_minjun_02", R.raw.travel_minjun_02);

		// samantha
		ridMap.put("travel_samantha_01", R.raw.travel_samantha_01);
		ridMap.put("travel_samantha_02", R.raw.travel_samantha_02);

		// seoyeon
		ridMap.put("travel_seoyeon_01", R.raw.travel_seoyeon_01);
		ridMap.put("travel_seoyeon_02", R.raw.travel_seoyeon_02);

		// alice
		ridMap.put("travel_alice_01", R.raw.travel_alice_01);
		ridMap.put("travel_alice_02", R.raw.travel_alice_02);

		// james
		ridMap.put("travel_james_01", R.raw.travel_james_01);
		ridMap.put("travel_james_02", R.raw.travel_james_02);

		// toby
		ridMap.put("travel_toby_01", R.raw.travel_toby_01);
		ridMap.put("travel_toby_02", R.raw.travel_toby_02);
		
		ridMap.put("apk_main_1", R.raw.apk_main_1);
		ridMap.put("apk_main_2", R.raw.apk_main_2);
		ridMap.put("apk_doll_select", R.raw.apk_doll_select);
		ridMap.put("apk_custom", R.raw.apk_custom);
		ridMap.put("apk_custom_save", R.raw.apk_custom_save);

		ridMap.put("apk_stage_start", R.raw.apk_stage_start);
		ridMap.put("apk_stage_capture", R.raw.apk_stage_capture);
		ridMap.put("apk_stage_record", R.raw.apk_stage_record);
		ridMap.put("apk_stage_save_icon", R.raw.apk_stage_save_icon);
		
		ridMap.put("apk_mydoll", R.raw.apk_mydoll);
		ridMap.put("apk_share", R.raw.apk_share);
		
		ridMap.put("princess_theme_introduction2", R.raw.princess_theme_introduction2);
	}
	
	public interface CallbackListenerAudio  {
		void onCompleteAudio();		// 재생완료
	}

}
