/*
 * Records up to ten seconds of microphone audio to a raw 16-bit PCM file, then plays it back
 * through one of ten voices picked on a cyclic wheel, optionally with echo, reverb or reverse.
 * Recording and playback each run on a worker thread. The volatile recording and playing flags,
 * the voice name in wheelNewValue and the effect name in selectedEffect are shared between those
 * threads and the UI callbacks. Record must run before Play, because playRecord sizes its buffer
 * from the file's length and reads back the shorts startRecord wrote. Some voices change pitch and
 * speed only by building the AudioTrack at a rate other than the 44100 Hz the samples were
 * recorded at.
 */
package com.welbenex.bestfunnyvoicechanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

public class SlotMachineActivity extends Activity {

	private InterstitialAd interstitial;
	
	/**
	 * The wheel index maps straight into this array, and each entry has a matching case in
	 * playRecord's voice switch, so the strings must stay in step with those cases.
	 */
	final String voices[] = new String[] { "Normal", "Female", "Ghost", "Child", "Big Brother","Duck", "Younger Brother", "Radio", "Monster", "Tom Cat" };
	
	/**
	 * onCreate turns this into an endless half-second fade out and back in on the microphone
	 * image; cancel plus reset stop it when recording ends.
	 */
	final Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
		
	String wheelNewValue;
	
	Button startRec,stopRec,playBack;
	
	Button echoBT,rewindBT,reverbBT;

	CountDownTimer recordTimer;
	
	ImageView micBlink;
	
	/**
	 * Boxed flags written on one thread and read on another; volatile makes the Stop press or
	 * timer's write to recording visible to the record loop.
	 */
	volatile Boolean stopAnimation,recording,playing;
	
	String mixEffects[] = new String[] {  "None", "Echo","Reverb","Rewind"};
	
	Spinner spMixEffects;
	
	String selectedEffect = "None";
	
	private ArrayAdapter<String> mixEffectsAdapter;
	
	/**
	 * Rate the AudioTrack plays at. startRecord sets 44100 and each voice case overwrites it, so
	 * Ghost's 16000 plays the 44100 Hz samples about 2.76 times slower and lower.
	 */
	int sampleFreq ;
	 
	float decay = 1.0f;

	// The last playback's track, released when the next playback starts
	AudioTrack audioTrack;
	
    /**
     * Headerless big-endian mono 16-bit samples at 44100 Hz, as DataOutputStream writes them; each
     * recording overwrites the file.
     */
    File file = new File(Environment.getExternalStorageDirectory(), "WELBENEX.pcm");
    
    int shortSizeInBytes = Short.SIZE/Byte.SIZE;
    
    /**
     * A sample count, not bytes: the file length halved, taken when the activity is constructed.
     */
    int bufferSizeInBytes = (int)(file.length()/shortSizeInBytes);
    
    short[] audioData = new short[bufferSizeInBytes];
    
    short[] audioDataStutter = new short[221184];
    
    short[] tempStutterBuffer1 = new short[331776];
    
    /**
     * Receives the reversed recording for the Rewind effect.
     */
    short[] audioDataReverse = new short[442368];
    
    short[] audioDataTime = new short[110592];
    
    short[] audioDataInverse = new short[110592];
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slot_machine_layout);
		// Ads: banner and full page
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    mAdView.loadAd(new AdRequest.Builder().build());
	    
	    // Loaded once here; onBackPressed shows it.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
		interstitial.loadAd(new AdRequest.Builder().build());
		
		// Starts false so the scroll listener accepts wheel moves before the first playback.
		playing = false;
		
		animation.setDuration(500); // duration - half a second
		animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
		animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
		animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
		
		micBlink = (ImageView) findViewById(R.id.micImg); 
		micBlink.setBackgroundResource(R.drawable.mic4);
		

		stopAnimation = false;
		
		startRec = (Button) findViewById(R.id.startrec);
		stopRec = (Button) findViewById(R.id.stoprec);
		playBack = (Button) findViewById(R.id.playback);
		echoBT = (Button) findViewById(R.id.echo);
		rewindBT =(Button) findViewById(R.id.rewind);
		reverbBT =(Button)findViewById(R.id.reverb);
		
		// Stop stays off until Record is pressed, since its listener cancels recordTimer, which
		// Record creates.
		stopRec.setEnabled(false);

		startRec.setOnClickListener(startRecOnClickListener);
		stopRec.setOnClickListener(stopRecOnClickListener);
		playBack.setOnClickListener(playBackOnClickListener);
		//////////////////// echo //////////////
		echoBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each effect button disables the other two, so one effect applies per playback;
				// the end of playback re-enables all three and resets selectedEffect to None.
				rewindBT.setEnabled(false);
				reverbBT.setEnabled(false);
				selectedEffect = "Echo";

			}
		});
		///////////rewind//////////////// 
		rewindBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedEffect = "Rewind";
				echoBT.setEnabled(false);
				reverbBT.setEnabled(false);
			}
		});
		////////////reverb////////////////// 
		reverbBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedEffect = "Reverb"; 
				rewindBT.setEnabled(false);
				echoBT.setEnabled(false);
					
			}
		});
		spMixEffects = (Spinner)findViewById(R.id.mixEffects);
		
		mixEffectsAdapter = new ArrayAdapter<String>(SlotMachineActivity.this,
				android.R.layout.simple_spinner_item, mixEffects);
		mixEffectsAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spMixEffects.setAdapter(mixEffectsAdapter);

		// Connecting the adapter to wheel
		initWheel(R.id.slot_1, voices);

	}
		
	
	// Linear resampling of the buffer from oldRate to newRate
	 public short[] interpolate(int oldRate, int newRate, short[] oldBuffer) {
		    // Equal rates return the input array itself, so for Normal, Ghost and Monster
		    // audioData2 is the recording and echo or reverb write into it.
		    if (oldRate == newRate) {
		    	return oldBuffer;
		    }

		    // Output length scales with the rate ratio: 441000 samples taken from 44100 to 50000
		    // gives round(10 × 50000) = 500000.
		    int newBufferSize = Math.round((oldBuffer.length / (float) oldRate) * newRate);
		    float bufferSizeRatio = (float)newBufferSize / oldBuffer.length;
		    short[] newSamples = new short[newBufferSize];

		    for (int pos = 0; pos < newSamples.length; pos++) {
		        // Each output sample maps back to a fractional input position and blends its two
		        // neighbours; with ratio 500000/441000 ≈ 1.134, pos 1 maps to 0.882, giving 0.118
		        // × old[0] + 0.882 × old[1].
		        float oldSamplePositionFloat = pos / bufferSizeRatio;
		        int indexPos1 = (int) oldSamplePositionFloat;
		        int indexPos2 = indexPos1 + 1;
		        // At the last input sample both neighbours are the same, so the slope is zero and
		        // the value is copied.
		        if (indexPos2 >= oldBuffer.length)
		            indexPos2 = oldBuffer.length - 1;
		        float slope = oldBuffer[indexPos2] - oldBuffer[indexPos1];
		        float deltaPos = oldSamplePositionFloat - indexPos1;
		        newSamples[pos] = (short) (oldBuffer[indexPos1] + (slope * deltaPos));
		    }
		    return newSamples;
		}
	
	
	class UpdateTimeTask extends TimerTask{

		@Override
		public void run() {
			// The run posts message 0 to handler, so mixWheel runs on the thread that created the
			// handler, not on the timer thread.
			handler.removeCallbacks(this);
			handler.sendEmptyMessage(0);
		}
		
	}
	/**
	 * Built on the UI thread during construction, so messages from the timer task run mixWheel
	 * there; handleMessage ignores what, so any message spins the wheel.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			 mixWheel(R.id.slot_1);
		}
		
	};
	
	// Wheel scrolled flag
	private boolean wheelScrolled = false;

	// Wheel scrolled listener
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			// While playing, a finished scroll is not stored, so wheelNewValue keeps its earlier
			// voice and the next Play uses that voice.
			if(!playing)
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			if(!playing){
			wheelScrolled = false;
			// The wheel's adapter was built from voices, so the current item is a valid index into
			// it.
			wheelNewValue = voices[wheel.getCurrentItem()];
			}
		}
	};
	
	
	// Wheel changed listener
	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
		
		}
	};
	
	OnClickListener startRecOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) { 
			micBlink.setAnimation(animation);
			micBlink.startAnimation(animation); // Start animating image
			
			startRec.setEnabled(false);
			stopRec.setEnabled(true);
			// Play is off while recording so playRecord cannot read the file while startRecord is
			// writing it.
			playBack.setEnabled(false);
			Thread recordThread = new Thread(new Runnable() {

				@Override
				public void run() {
					recording = true;
					startRecord();
				}

			});
			recordThread.start();

			// Stop recording automatically after ten seconds
			recordTimer = new CountDownTimer(10000, 1000) {
				public void onTick(long millisUntilFinished) {
				}
				public void onFinish() {
					recording = false;
					animation.cancel();
					animation.reset();
					startRec.setEnabled(true);
		    		stopRec.setEnabled(false);
		    		playBack.setEnabled(true);
				}
			};
			recordTimer.start();

		}

	};

	OnClickListener stopRecOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cancelling first keeps the timer's onFinish from repeating this reset later.
			recordTimer.cancel();
			animation.cancel();
			animation.reset();
			recording = false;
			startRec.setEnabled(true);
    		stopRec.setEnabled(false);
    		playBack.setEnabled(true);
	  	}

	};

	OnClickListener playBackOnClickListener = new OnClickListener() {
 
		@Override
		public void onClick(View v) {
			// playRecord runs on its own thread, so the screen stays live. Until the write returns,
			// playing stays true, wheel scrolls are ignored, and Record and the effects are off.
			playing = true;
			playBack.setEnabled(false);
			startRec.setEnabled(false);
			echoBT.setEnabled(false);
			rewindBT.setEnabled(false);
			reverbBT.setEnabled(false);
			Thread playThread = new Thread(new Runnable() {

				@Override
				public void run() {
					playRecord();
					// Buttons must be changed on the UI thread, and only after playRecord has
					// returned.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							playBack.setEnabled(true);
							startRec.setEnabled(true);
							playing = false;
							echoBT.setEnabled(true);
							rewindBT.setEnabled(true);
							reverbBT.setEnabled(true);
							selectedEffect = "None";
						}
					});
				}

			});
			playThread.start();
		}
	};

	private void startRecord() { 
		sampleFreq = 44100;
		try {
			file.createNewFile();

			OutputStream outputStream = new FileOutputStream(file);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					outputStream);
			DataOutputStream dataOutputStream = new DataOutputStream(
					bufferedOutputStream);

			// The same minimum size is used as the short count for the array and for each read.
			int minBufferSize = AudioRecord.getMinBufferSize(sampleFreq,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			short[] audioData = new short[minBufferSize];

			AudioRecord audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC, sampleFreq,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

			audioRecord.startRecording();

			while (recording) { 
				// read blocks until samples arrive and returns how many; a negative error code
				// skips the copy loop.
				int numberOfShort = audioRecord.read(audioData, 0, minBufferSize);
				for (int i = 0; i < numberOfShort; i++) {
					// writeShort writes the high byte first, the order readShort uses in
					// playRecord.
					dataOutputStream.writeShort(audioData[i]);
				}
			}

			audioRecord.stop();
			audioRecord.release();
			// Closing flushes the buffered stream; without it the last buffered samples never
			// reach the file.
			dataOutputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void playRecord() {
		int sampleRate = 44100;
		int shortSizeInBytes = Short.SIZE/Byte.SIZE;
	    
	    int bufferSizeInBytes = (int)(file.length()/shortSizeInBytes);
	    
	    short[] audioData = new short[bufferSizeInBytes];
        
		try {
			InputStream inputStream = new FileInputStream(file);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					inputStream);
			DataInputStream dataInputStream = new DataInputStream(
					bufferedInputStream);

			int i = 0;
			int j = 1;
			// Reads until the buffered stream reports no bytes left; the file length halved bounds
			// i.
			while (dataInputStream.available() > 0) {
				audioData[i] = dataInputStream.readShort();
				i++;
			}
			
			dataInputStream.close();
			short[] audioDataFast = new short[bufferSizeInBytes];
			short[] audioDataFemale = new short[bufferSizeInBytes];
			// Computed for every voice. The result is about 824680/44100 ≈ 18.7 times the
			// recording; Child, Younger Brother and Tom Cat then keep every 27th, 22nd or 30th
			// sample, giving about 0.69, 0.85 or 0.62 of the length, which plays faster and higher
			// at 44100 Hz.
			short[] audioDataDb = interpolate(sampleRate, 824680, audioData);
			short[] audioData2 = new short[bufferSizeInBytes*2];
			// The count of audioData2 samples to play: the recording's own, or Big Brother's longer one
			int outputSize = bufferSizeInBytes;
			// wheelNewValue is always one of the voices entries, because initWheel and the scroll
			// listener set it. A null here would throw from the string switch.
			switch(wheelNewValue){
			case "Normal":
				sampleFreq = 44100;
				audioData2 = interpolate(sampleRate, 44100, audioData);
				break;
			
			case "Ghost":
				sampleFreq = 16000;
				audioData2 = interpolate(sampleRate, 44100, audioData);
				break;
				
			case "Big Brother":
				sampleFreq = 44100;
				// 441000 samples become 500000 played at 44100 Hz: about 1.13 times longer and
				// lower, so outputSize takes the new length.
				audioData2 = interpolate(sampleRate, 50000, audioData);
				outputSize = audioData2.length;
				break;
				
			case "Monster":
				
				sampleFreq = 26000;
				audioData2 = interpolate(sampleRate, 44100, audioData);
				
				break;
			
			case "Radio":
				
				sampleFreq = 44100;
				// audioData2 has twice the recording's length, so this fills its first half; each
				// sample is multiplied by a cosine of an expression in i.
				for(i = 0;i<audioData.length; i++){		
					audioData2[i]=  
							(short)(audioData[i] * Math.cos(628.3179700000001*i+  Math.sin(628.31852*i)));
				}
				
				break;
				
			case "Child":
				sampleFreq = 44100;
				j = 0;
				int k = 0;
			
				while(j<audioDataDb.length){
				audioData2[k] = audioDataDb[j]; 
					j = j+27;
					k++;
				}
				break;
				
			case "Younger Brother":
				sampleFreq = 44100;
				j = 0;
				k = 0;
			
				while(j<audioDataDb.length){
				audioData2[k] = audioDataDb[j]; 
					j = j+22;
					k++;
				}
				break;
				
			case "Duck":
				
				sampleFreq = 22050;
				 i = 0;
				// Keeping every other sample halves the length; played at 22050 Hz that keeps the
				// original speed and pitch before the cosine modulation.
				while(i<(audioData.length)/2){
				audioDataFast[i] = audioData[2*i]; 
					i++;
				}
				
				
				for(i = 0;i<audioDataFast.length; i++){		
					audioData2[i]=  
							(short)(audioDataFast[i] * Math.cos(314.15926 - 0.16926*i+ Math.sin(314.15926 *i)));
				}
				break;
			
			case "Tom Cat":
				sampleFreq = 44100;
				j = 0;
				k = 0;
			
				while(j<audioDataDb.length){
				audioData2[k] = audioDataDb[j]; 
					j = j+30;
					k++;
				}
				break;
				
			case "Female":
				
				sampleFreq = 29500;
				
				i = 0;
				// Every other sample played at 29500 Hz runs about 2 × 29500/44100 ≈ 1.34 times
				// faster than recorded.
				while(i<(audioData.length)/2){
				audioDataFemale[i] = audioData[2*i]; 
					i++;
				}
				
				for(int h = 0; h<audioDataFemale.length; h++){
					audioData2[h]=  audioDataFemale[h];
				}
				break;	
			}  
		
			
			switch(selectedEffect){
			case "Reverb" :  
				 int delay = 170; //milliseconds
				   // 170 ms at 44.1 samples per ms is 7497 samples. The loop runs forward and
				   // reads samples it has already boosted, so each echo repeats at 0.4, 0.16 and
				   // so on; += narrows back to short, so a sum past 32767 wraps.
				   int offset = Math.round(delay * 44.100f);
				   decay = 0.4f;
				   
				   for (i=0; i < audioData2.length - offset; i++) {
				        audioData2[i + offset] += (short) (audioData2[i] * decay);
				   }
				break; 
			case "Rewind" :
				// Reverses the raw recording, not audioData2, so the voice's sample changes are
				// dropped; only its sampleFreq still applies.
				for(i = 0;i<audioData.length; i++){
					audioDataReverse[i] = audioData[audioData.length-i-1];
				}
				break;
			case "Echo" :  
			      delay = 350; //milliseconds
				   // 350 ms gives 15435 samples with repeats at 0.5, 0.25 and so on; the offset
				   // counts 44100 Hz samples, so at Ghost's 16000 Hz it lasts about 0.96 s.
				   offset = Math.round(delay * 44.100f);
				   decay = 0.5f;
				   
				   for (i=0; i < audioData2.length - offset; i++) {
				        audioData2[i + offset] += (short) (audioData2[i] * decay);
				   }
				break;
			case "None" :
				toast("NONE is selected");
			
			}
			
			if((selectedEffect.contentEquals("None"))&&(wheelNewValue.contentEquals("Normal"))){
				toast("no effect is selected");
			}
			
			 if (audioTrack != null) audioTrack.release();
			 // In MODE_STREAM, write blocks until every sample is queued, which keeps the worker
			 // thread, and so the playing flag, busy for the playback.
			 audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleFreq, AudioFormat.CHANNEL_OUT_MONO,
			 AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes,AudioTrack.MODE_STREAM);
			 audioTrack.play(); 
			        
			        if(selectedEffect.contentEquals("Echo")){
			        	// outputSize samples are written: the recording's own count, or Big
			        	// Brother's roughly 1.13x.
			        	audioTrack.write(audioData2, 0, outputSize); 
			        } 
			        
			        else if (selectedEffect.contentEquals("Reverb")){
			        	audioTrack.write(audioData2, 0, outputSize); 
			        }
			        
			        //................ Rewind Effect ...............
			        
			        else if (selectedEffect.contentEquals("Rewind")){
			        	audioTrack.write(audioDataReverse, 0, bufferSizeInBytes); 
			        }
			        //..............dj........starts..........................
			        else if (selectedEffect.contentEquals("DJ")){
			        	audioTrack.write(tempStutterBuffer1, 0, bufferSizeInBytes); 
			        }
			        else if (selectedEffect.contentEquals("Inverse")){
			        	audioTrack.write(audioDataInverse, 0, bufferSizeInBytes); 
			        }
			        else  
			        audioTrack.write(audioData2, 0, outputSize);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

		@Override
	    public void onBackPressed() {
	           // The ad shows before the dialog and again on Yes; Cancel only dismisses, leaving
	           // the activity running.
	           interstitial.show();
	           AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.exit_title);
		       builder.setMessage(R.string.exit)
		              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int id) {
		                	  interstitial.show();
	                          SlotMachineActivity.this.finish();
		                  }
		              })
		              .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int id) {
		                 dialog.dismiss();
		                  }
		              });
		       AlertDialog alertDialog = builder.create();   
	      alertDialog.show();
         }
		// playRecord runs on its own thread, so its toasts are shown on the UI thread
		private void toast(final String text) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}
			});
		}

		/**
		 * Initializes wheel
		 * @param id the wheel widget Id
		 */
		private void initWheel(int id, String[] items) {
			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, items);
			
			final WheelView wheel = getWheel(id);
			wheel.setViewAdapter(adapter);
			// The random index is one of the items. Setting wheelNewValue
			// here gives playRecord a voice before any scroll happens.
			wheel.setCurrentItem((int)(Math.random()*items.length));
			wheelNewValue = items[wheel.getCurrentItem()];
			// Seven rows show at once, and cyclic lets the last voice wrap to the first.
			wheel.setVisibleItems(7);
			wheel.addChangingListener(changedListener);
			wheel.addScrollingListener(scrolledListener);
			
			wheel.setCyclic(true);
			wheel.setEnabled(true);
			
		}
		
		/**
		 * Returns wheel by Id
		 * @param id the wheel Id
		 * @return the wheel with passed Id
		 */
		private WheelView getWheel(int id) {
			return (WheelView) findViewById(id);
		}
		
		private void mixWheel(int id) {
			WheelView wheel = getWheel(id);
			// Scrolls by a distance from -350 to -301, random each call, with 2000 as the time.
			wheel.scroll(-350 + (int)(Math.random() * 50), 2000);
		}
	}
