/*
 * Handles an NFC discovery intent. resolveIntent reads the tag and its NDEF messages, and
 * buildTagViews parses the first message. It passes each record whose text contains the configured
 * prefix to processFitTag. processFitTag strips a fixed marker and compares the id with the last
 * scan stored in Preferences. It then either asks for confirmation or starts UpdateFitBitService
 * through startHandler. When no record matches, a dialog offers the pro version or a tag purchase.
 * mGlobalTag and pubTag carry the current id and tag from these steps into the dialog callbacks.
 * Each dialog choice and each service start finishes the activity.
 */
package com.zaltevel.fittappro.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.zaltevel.fittappro.Preferences;
import com.zaltevel.fittappro.R;
import com.zaltevel.fittappro.UpdateFitBitService;
import com.zaltevel.fittappro.nfc.record.ParsedNdefRecord;
import com.zaltevel.fittappro.ui.payment.ChooseItemsActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Random;

/**
 * Reads a detected NFC tag and hands its FitTap id to the UpdateFitBitService.
 */

public class TagDetector extends Activity
{
	
	static final String TAG = "TagDetector";
	private String mGlobalTag;
	
	private Context mContext;
	
	/**
	 * Tag from the latest intent, kept so buildTagViews can pass it on when no record matches.
	 */
	private Tag pubTag;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before resolveIntent, because everything it reaches reads Preferences and builds
        // intents through mContext.
        mContext = this;        
        resolveIntent(getIntent());
    }
    
	/**
	 * Called from both onCreate and onNewIntent, so a new scan while the activity is on top takes
	 * the same path. EXTRA_TAG must be present, because tag.toString() runs before the action is
	 * checked.
	 */
	void resolveIntent(Intent intent)
	{		
		
		String action = intent.getAction();
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		pubTag = tag;
		Log.i(TAG,"TAG: " + tag.toString());
		
		
		// Check whether the Activity was started by an NDEF or TECH discovery
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || 
        		NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
        {
            // Process the messages array.
        	Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs;
            
            // The extra arrives as a Parcelable[], so each entry is cast one at a time; casting
            // the whole array to NdefMessage[] would throw ClassCastException.
            if (rawMsgs != null)
            {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++)
                {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            else
            {
                // Unknown tag type
                byte[] empty = new byte[] {};
                // A tag without NDEF data still gets one message holding an empty TNF_UNKNOWN
                // record, so buildTagViews runs for it too.
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                NdefMessage msg = new NdefMessage(new NdefRecord[] {record});
                msgs = new NdefMessage[] {msg};
            }
        	
            buildTagViews(msgs);
		}
        else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)){
            Log.d(TAG, "Process TAG discovered action");
        } else if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)){
            Log.d(TAG, "Process TECH discovered action");
            
            //This will be a part of the Paid app, not released to Free
            if("googleFree".equals("googlePaid")) confirmOverwrite(tag);
            else showFreeVersionDialog();
        }
        else
        {
            Log.e(TAG, "Unknown intent " + intent);
            finish();
        }
	}
    
	void buildTagViews(NdefMessage[] msgs)
	{
		
		// On null or empty input this only logs and returns, and the activity stays open.
		if (msgs == null || msgs.length == 0)
		{
			Log.i(TAG, "empty msgs");
			return;
		}
        
        // Only the first message is parsed, and records in later messages are ignored. Two
        // matching records in it call processFitTag twice.
        List<ParsedNdefRecord> records = NdefMessageParser.parse(msgs[0]);
        final int size = records.size();      
        int fitTagCounter = 0;
        
        for (int i = 0; i < size; i++)
        {
            
        	ParsedNdefRecord record = records.get(i);            
            // The prefix is reread for each record. contains rather than startsWith lets the
            // prefix sit anywhere in the text.
            String mTagPrefix = Preferences.getInstance(mContext).getTagPrefix();
                        
            if(record.getText().contains(mTagPrefix)) 
            {
            	processFitTag(record.getText());
               	fitTagCounter++;
            }
        }
                
        //If there were no Fittap tags read...
        if(fitTagCounter == 0)
        {
        	Log.e(TAG, "No FitTap records read");
        	if("googleFree".equals("googlePaid"))
            {
              //This will be a part of the Paid app, not released to Free
              confirmOverwrite(pubTag);
            }
            else showFreeVersionDialog();        	
        }
	}
	
	
	public void onNewIntent(Intent intent)
	{
		// setIntent makes later getIntent calls return this intent instead of the one that first
		// started the activity.
		setIntent(intent);
		resolveIntent(intent);
	}
	
	//Process Fittag data and send it to the UpdateFitBitService
    public void processFitTag(String mTag)
    {
		Log.i(TAG, "FitBit Tag read (" + mTag + ")");
		
		//Extract only the useable tag id
		if(mTag.contains("fittap:MP?s=")) 
		{
			mTag = mTag.replace("fittap:MP?s=", "");
			// After the marker is removed, one more leading character is dropped:
			// "fittap:MP?s=X1234" becomes "1234".
			mTag = mTag.substring(1);
		}
		// Holds the id after the stripping above, so that "Scan again?" hands on the same id.
		mGlobalTag = mTag;

  	    //Check if elapsed time since last tag scan is less than 5 sec
		long currentTime = System.currentTimeMillis();
		long lastScanTime = Preferences.getInstance(mContext).getLastTagScannedTime();
		long timeElapsedSinceLastScan = currentTime - lastScanTime;
		String lastTagScanned = Preferences.getInstance(mContext).getLastTagScanned();
		
		// lastScanTime of -1 counts as no earlier scan. The prompt needs all of these: the same
		// id, less than 5000 ms since the last scan, and getDelayAsk on. Example: a scan at 10000
		// ms after one at 7000 ms gives 3000, so the dialog shows.
		if(timeElapsedSinceLastScan < 5000 && lastScanTime != -1 &&
				lastTagScanned.equals(mTag) && Preferences.getInstance(mContext).getDelayAsk()){
			Log.i(TAG,"Elapsed time less than 5 seconds!");
			showScanAgainDialog();		
			// Time and id are saved in both branches, so a scan that raises the prompt also
			// restarts the 5 second window for the next one.
			Preferences.getInstance(mContext).setLastTagScannedTime(System.currentTimeMillis());
			Preferences.getInstance(mContext).setLastTagScanned(mTag);
		}
		else {
			Preferences.getInstance(mContext).setLastTagScannedTime(System.currentTimeMillis());
			Preferences.getInstance(mContext).setLastTagScanned(mTag);
			startHandler(mTag);
		}
    }
    
    //Show dialog for free version for non-fittap tag scan
    private void showFreeVersionDialog()
    {
        // setButton, setButton2 and setButton3 fill the positive, negative and neutral slots of
        // the dialog.
        AlertDialog freeVersionDiag = new AlertDialog.Builder(this).create();
        
        freeVersionDiag.setTitle("Not a FitTap-tag");
        freeVersionDiag.setMessage("The free version of the app only works with FitTap-tags. Please consider purchasing the 'pro'-version, or buy some tags");
        // Setting Positive "Purchase Pro" Button
        freeVersionDiag.setButton("Purchase Pro", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int which) {
        
        	Intent i = new Intent(Intent.ACTION_VIEW);
        	String url = getString(R.string.pro_version_url);
        	i.setData(Uri.parse(url));
        	startActivity(i);
        	finish();
        
        	}
        });
        
        // Setting Negative "Buy Tags" Button
        freeVersionDiag.setButton2("Buy Tags", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
	            // The purchase screen is launched from this activity before it finishes, so the
	            // back stack returns past this one.
	            Intent mBuyTagIntent = new Intent(mContext, ChooseItemsActivity.class);
	            mContext.startActivity(mBuyTagIntent);
	        	finish();
            }
        });
        
        // Setting Neutral "Cancel" Button
        freeVersionDiag.setButton3("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        
        	finish();
        
        	}
        });

        // Setting OnCancelListener to finish activity 
        freeVersionDiag.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
        public void onCancel(DialogInterface dialog) {
        
        	finish(); 
        
        	}
        });
       
        freeVersionDiag.setCancelable(true);
        freeVersionDiag.show();        
    }
    
    private void showScanAgainDialog()
    {
        AlertDialog delayAlertDialog = new AlertDialog.Builder(this).create();
        
        delayAlertDialog.setTitle("Scan again?");
        delayAlertDialog.setMessage("You scanned this tag less than 5 seconds ago. Are you sure you want to scan it again?");
        
        // Setting Positive "Yes" Button
        delayAlertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int which) {
        
        	// No Preferences update is needed here: the time and id were saved before the dialog
        	// was shown.
        	startHandler(mGlobalTag);
        
        	}
        });
        
        // Setting Negative "No" Button
        delayAlertDialog.setButton2("No", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
        	finish();	
            }
        });       
        
        // Setting OnCancelListener to finish activity 
        delayAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
        public void onCancel(DialogInterface dialog) 
        {
        
        	finish(); 
        	}	
        });
        
       
        delayAlertDialog.setCancelable(true);
        delayAlertDialog.show();        
    }
    
    /**
     * The id travels under UpdateFitBitService.INTENT_EXTRA_TAG. startService returns at once, so
     * the service does its work after this activity has finished.
     */
    public void startHandler(String mTag){
		
		Log.i(TAG, "Starting Handler for TAG: " + mTag);
		
		//Hand the tag over to the UpdateFitBitService
        Intent svc = new Intent(mContext, UpdateFitBitService.class);
		svc.putExtra(UpdateFitBitService.INTENT_EXTRA_TAG, mTag);
    	
    	//Start the service with the given tag on the intent
    	startService(svc);
        
        finish();
	}
    
    //Open the tag writer for a non-FitTap tag
	private void confirmOverwrite(Tag nfcTag)
	{
        pubTag = nfcTag;
        // WriteTag gets no extra with the tag; it turns on its own tag detection and writes to the
        // next tag presented.
        Intent i = new Intent(mContext, WriteTag.class);
        startActivity(i);      
        finish();
	}
	
	//This will be a part of the Paid app, not released to Free
	public void writeRandomTagNumber(Tag nfcTag)
	{
		
		try 
		{
            NdefRecord fittapRecord = createRandomFittagRecord();
            
            NdefRecord[] records = {fittapRecord};
            
			NdefMessage ndefMessage = new NdefMessage(records);
            // Ndef.get returns null for a tag without NDEF support; NdefFormatable then writes the
            // message while formatting. If neither applies, nothing is written, but finish still
            // runs.
            Ndef ndef = Ndef.get(nfcTag);
            if(ndef != null) 
            {    
                
            	ndef.connect();
                try {
                    ndef.writeNdefMessage(ndefMessage);
                } finally {
                    // close is in finally so the connection is released even when the write
                    // throws. The exception then reaches the catches below, which skip finish.
                    ndef.close();
                }
            } 
            else 
            {
            	
            	NdefFormatable format = NdefFormatable.get(nfcTag);
            	if(format != null) 
            	{
            		format.connect();
                    try {
                        format.format(ndefMessage);
                    } finally {
                        format.close();
                    }
                    
                }
            }
			
			this.finish();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (FormatException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	private NdefRecord createRandomFittagRecord()
	throws UnsupportedEncodingException
	{
		
		String mTagPrefix = Preferences.getInstance(mContext).getTagPrefix();
			
		// nextFloat lies in [0, 1), so the result runs from 100000000000000 to just under 1e15,
		// always 15 digits. Float keeps only 24 bits, so the product moves in steps of tens of
		// millions, not single units.
		long rand_number = 100000000000000L + (long)(8.999E14F * (new Random().nextFloat()));		
		String text = mTagPrefix+"5555"+rand_number;
		String langID = "en";
		// getBytes uses the platform default charset, UTF-8 on Android. The status byte written
		// below leaves the UTF-16 bit clear, so readers decode the text as UTF-8.
		byte[] textBytes = text.getBytes();
		byte[] langBytes = langID.getBytes("US-ASCII");
		
		int langLength = langBytes.length;
		int textLength = textBytes.length;
		
		//First byte is the length of the language id
		//Then comes the language id and the text
		byte[] payload = new byte[1 + langLength + textLength];
		// For "en" the status byte is 2 and the payload is 1 + 2 + textLength bytes: the length,
		// then "en", then the text.
		payload[0] = (byte)langLength;
		System.arraycopy(langBytes, 0, payload, 1, langLength);
		System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);
		// TNF_WELL_KNOWN with RTD_TEXT marks this as an NFC Forum Text record; the empty id array
		// gives the record no id.
		NdefRecord fittapRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);		
		return fittapRecord;

	}
	
}
