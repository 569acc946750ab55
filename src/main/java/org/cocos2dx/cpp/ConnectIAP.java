/*
 * Keeps the game's purchase state (a hint count, unlock flags and the gogoasa value) in an
 * encrypted file in app storage, and keeps it in step with in-app billing through OpenIAB. The
 * constructor loads the file and checks gogoasa against a sum computed from connect.dat. It then
 * starts billing setup, which queries the inventory once setup succeeds. The inventory, purchase
 * and consume callbacks all write into the shared purchases array, and each ends by calling update
 * to re-encrypt the whole state. Because update only writes to a file that already exists,
 * setDefaults must create it first.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.util.Log;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class ConnectIAP {
	private Context context;
	private Crypto crypto;
	/**
	 * Fixed layout of 13 slots: index 0 is the hint count, 1 is the connect_packs_all flag, 2 is
	 * the connect_levels_all flag, and 3 to 12 are flags for connect_pack11_premium to
	 * connect_pack20_premium.
	 */
	public int[] purchases;
	private boolean setupDone = false;
	private int gogoasa = 0;
	
	public ConnectIAP(Context context) {
		this.context = context;
		purchases = new int[13];
		// load, update and setDefaults all pass the same Entity name, which decryption needs in
		// order to read back what encryption wrote.
		crypto = new Crypto(new SharedPrefsBackedKeyChain(context),new SystemNativeCryptoLibrary());
		try {
			// Checked failures are only printed, so construction goes on with all-zero purchases
			// and gogoasa 0. A short or malformed plaintext makes Scanner throw an unchecked
			// exception, which these catches do not stop.
			load();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CryptoInitializationException e) {
			e.printStackTrace();
		} catch (KeyChainException e) {
			e.printStackTrace();
		}
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";		
        Map<String, String> storeKeys = new HashMap<String, String>();
        storeKeys.put("com.google.play", base64EncodedPublicKey);
        mHelper = new OpenIabHelper(context, storeKeys);
        // Setup runs asynchronously. Field initializers run before this constructor body, so
        // mGotInventoryListener is already non-null when the callback uses it.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result)
                {
                  Log.d("iab", "Setup finished.");
                  if (!result.isSuccess())
                    {
                      return;
                    }
                  Log.d("iab", "Setup successful. Querying inventory.");
                  setupDone = true;
                  mHelper.queryInventoryAsync(mGotInventoryListener);
                }
        });

	}
	
	/**
	 * Persists at once, so the new value survives even if no purchase happens later.
	 */
	public void setGogoasa(int gogoasa)
	{
		this.gogoasa = gogoasa;
		Log.d("new gogoasa; ", ""+gogoasa);
		try {
			update();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CryptoInitializationException e) {
			e.printStackTrace();
		} catch (KeyChainException e) {
			e.printStackTrace();
		}
	}
	
	public int getHints()
	{
		return purchases[0];
	}
	
	public void setHints(int hints)
	{
		purchases[0] = hints;
		// A result of -1 keeps the current gogoasa, and any other value replaces it before the
		// file is rewritten.
		int newgogoasa = AppActivity.ConnectGetGogoasa();
		if(newgogoasa != -1)
			gogoasa = newgogoasa;
		try {
			update();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CryptoInitializationException e) {
			e.printStackTrace();
		} catch (KeyChainException e) {
			e.printStackTrace();
		}
	}
	
	private void load() throws IOException, CryptoInitializationException, KeyChainException
	{
		String path = context.getApplicationContext().getFilesDir().getAbsolutePath()+"/Data.bin";
		Entity entity = new Entity("connect-3c66b64fc2652c292dd4147605e92771003bedd");
		File file = new File(path);
		
		if(file.exists())
		{
			InputStream fi = new FileInputStream(file);
			// Sizes the buffer to the whole file, because decrypt needs the complete ciphertext in
			// one array.
			byte[] buffer = new byte[(int) file.length()];	
			fi.read(buffer);
			byte[] plainText = crypto.decrypt(buffer, entity);
			fi.close();
			Scanner s = new Scanner(new String(plainText));
			// Each entry is an integer followed by one label token, which s.next() throws away. A
			// final integer after the 13 pairs holds gogoasa.
			for (int i = 0; i < 13;i++)
			{
				purchases[i] = s.nextInt();
				s.next();
			}
			int gogo = s.nextInt();
			s.close();
			gogoasa = gogo;
			
			/* THIS WILL EXTRACT THE CURRENT GOGOASA FROM connect.dat */
			String path2 = context.getApplicationContext().getFilesDir().getAbsolutePath()+"/connect.dat";
			Log.d("path",path2);
			File file2 = new File(path2);
			if(file2.exists())
			{
			    Scanner s2 = new Scanner(file2);
				int nr = 0;
				int ret = 0;
				// Reads 20 rows of 150 tokens and gives each row the weight (row mod 10) + 1. A
				// token of 2, 3 or 4 adds one, two or three times that weight. For example, a 3 in
				// row 12 adds 3 × 2 = 6. Fewer than 3000 tokens, or a token that is not a number,
				// throws an unchecked exception.
				for (int j3 = 0; j3 < 20; j3++)
				{
					for (int k3 = 0; k3 < 150; k3++)
					{
						nr = Integer.parseInt(s2.next());
						if(j3 < 10)
						{
							if (nr == 2)
							{
								ret+=j3+1;
							}
							if (nr == 3)
							{
								ret+=(j3+1)*2;
							}
							if (nr == 4)
							{
								ret+=(j3+1)*3;
							}
						}
						else
						{
							if (nr == 2)
							{
								ret+=j3-10+1;
							}
							if (nr == 3)
							{
								ret+=(j3-10+1)*2;
							}
							if (nr == 4)
							{
								ret+=(j3-10+1)*3;
							}
						}
					}
				}
				s2.close();
				
				Log.d("gogoasa:",gogo+" <-> "+ret);
				// On a mismatch the computed sum wins. setHints(0) then zeroes the hint count, may
				// replace gogoasa again from AppActivity, and rewrites Data.bin.
				if (gogo != ret)
				{
					gogoasa = ret;
					setHints(0);
				}
			}
			else
			{
				Log.d("eroare", "nu exista");
			}
		}
	}
	
	public void update() throws IOException, CryptoInitializationException, KeyChainException
	{
		String path = context.getApplicationContext().getFilesDir().getAbsolutePath()+"/Data.bin";
		String data="";	
		for (int i = 0; i < 13; i++)
		{
			// Two entries give "5 quag0mire 0 quag1mire ", and the gogoasa is added after an extra
			// space. load's token-skipping relies on this exact shape.
			data+=purchases[i]+" quag"+i+"mire ";
		}
		data += " "+gogoasa;
		Entity entity = new Entity("connect-3c66b64fc2652c292dd4147605e92771003bedd");
		File file = new File(path);

		byte[] cipherText = crypto.encrypt(data.getBytes(), entity);
		
		// Nothing is written unless the file already exists, so every call before setDefaults
		// keeps the changes in memory only.
		if(file.exists())
		{
			OutputStream fo = new FileOutputStream(file);
			fo.write(cipherText);
			fo.close();
		}
	}
	
	public void setDefaults() throws IOException, CryptoInitializationException, KeyChainException
	{
		String path = context.getApplicationContext().getFilesDir().getAbsolutePath()+"/Data.bin";
		purchases[0] = 5;
		for (int i = 1; i < 13; i++)
		{
			purchases[i] = 0;
		}
		// The first entry is written literally as 5, which matches the purchases[0] assigned
		// above.
		String data="5 quag0mire ";	
		for (int i = 1; i < 13; i++)
		{
			data+=purchases[i]+" quag"+i+"mire ";
		}
		gogoasa = 0;
		data += " "+0;
		Entity entity = new Entity("connect-3c66b64fc2652c292dd4147605e92771003bedd");
		byte[] cipherText = crypto.encrypt(data.getBytes(), entity);
		File file = new File(path);
		// Creating the file first lets the exists check pass on a fresh install.
		file.createNewFile();
		if(file.exists())
		{
			OutputStream fo = new FileOutputStream(file);
			fo.write(cipherText);
			fo.close();
		}
	}
	
	public OpenIabHelper mHelper;
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("test", "Query inventory finished.");
			// A failed query leaves the state loaded from the file unchanged.
			if (result.isFailure()) {
			      return;
			}
			else {
				Log.d("test", "Query inventory was successful.");
				
				Purchase unlockallpacks = inventory.getPurchase("connect_packs_all");
			    boolean b;
			    if (unlockallpacks != null && verifyDeveloperPayload(unlockallpacks)) {
			    	b=true; } else {b=false;}
			    
			    // Owned items only ever set a flag to 1. Nothing here clears a flag, so the stored
			    // state is never downgraded.
			    if(b==true)
			    {
			    	purchases[1]=1;
			    }
			    
			    Purchase unlockalllevels = inventory.getPurchase("connect_levels_all");
			    boolean c;
			    if (unlockalllevels != null && verifyDeveloperPayload(unlockalllevels)) {
			    	c=true; } else {c=false;}
			    
			    if(c==true)
			    {
					purchases[2]=1;
				    // Runs the native bridge call with 3 on a new thread, off the billing
				    // callback's thread.
				    new Thread(new Runnable(){
				    	public void run(){
				    		AppActivity.ConnectNDKBridgeCpp(3);
				    	}
				    }).start();
			    }
			    for (int i = 0 ; i < 10; i++)
			    {
			    	// Loop index 0 maps to connect_pack11_premium and purchases[3], and index 9
			    	// maps to connect_pack20_premium and purchases[12].
			    	String pack_id = "connect_pack"+(i+11)+"_premium";
			    	Purchase this_purchase = inventory.getPurchase(pack_id);
			    	boolean d;
			    	if (this_purchase != null && verifyDeveloperPayload(this_purchase)) {
			    		d=true;
			    	} else {d=false;}
			    	if(d==true)
			    	{
			    		purchases[i+3]=1;
			    	}
			    	
			    }
			    
			    // Saves once after all the flags are merged.
			    try {
					update();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (CryptoInitializationException e) {
					e.printStackTrace();
				} catch (KeyChainException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
    // Starts the purchase flow for the product at the given index; completion is reported to mPurchaseFinishedListener
    public void buyProduct(int id) {
        String payload = "";
        // The buy index differs from the purchases slots. Indices 0 to 2 are hint packs, 3 is
        // packs_all, 4 is levels_all, and 5 to 14 are premium packs 11 to 20 (stored in slots 3 to
        // 12). Any id outside 0 to 14 throws ArrayIndexOutOfBoundsException.
        String[] products = {"connect_five_hints","connect_twentynine_hints","connect_sixty_hints","connect_packs_all", "connect_levels_all","connect_pack11_premium","connect_pack12_premium","connect_pack13_premium","connect_pack14_premium","connect_pack15_premium","connect_pack16_premium","connect_pack17_premium","connect_pack18_premium","connect_pack19_premium","connect_pack20_premium"};
        mHelper.launchPurchaseFlow((AppActivity) context, products[id], 10001, 
                    mPurchaseFinishedListener, payload);
    }
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
              Log.d("test", "Purchase finished: " + result + ", purchase: " + purchase);
              if (result.isFailure())
                {
                  return;
                }
              else if (!verifyDeveloperPayload(purchase))
                {
                  return;
                }

              Log.d("test", "Purchase successful.");

              // Hint SKUs do not change the count here. The count only grows in
              // mConsumeFinishedListener after consumption succeeds, so a failed consume adds no
              // hints.
              if (purchase.getSku().equals("connect_five_hints")||purchase.getSku().equals("connect_twentynine_hints")||purchase.getSku().equals("connect_sixty_hints"))
                {
                  // hint packs are consumable
                  mHelper.consumeAsync(purchase,mConsumeFinishedListener);
                }
              if (purchase.getSku().equals("connect_packs_all"))
              {
            	  purchases[1] = 1;
              }
              if (purchase.getSku().equals("connect_levels_all"))
              {
            	  // Set in memory before the thread starts; update below saves it.
            	  purchases[2] = 1;
            	  
				    new Thread(new Runnable(){
				    	public void run(){
				    		AppActivity.ConnectNDKBridgeCpp(3);
				    	}
				    }).start();
              }
              // Purchase index i maps to the same slot as in the inventory query, so a pack
              // restored later lands in the same flag.
              for (int i =0; i<10; i++)
              {
            	  String pack_id = "connect_pack"+(i+11)+"_premium";
            	  if (purchase.getSku().equals(pack_id))
            	  {
            		  purchases[3+i]=1;
            	  }
              }
              try {
					update();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (CryptoInitializationException e) {
					e.printStackTrace();
				} catch (KeyChainException e) {
					e.printStackTrace();
				}
            }
    };
    
 // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("test", "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// A failed consumption changes nothing and saves nothing.
			if (result.isSuccess())
				{
				   // Each SKU adds its fixed amount to slot 0, and update then saves the new
				   // total.
				   if (purchase.getSku().equals("connect_five_hints"))
				   {
					   purchases[0] += 5;
				   }
				   if (purchase.getSku().equals("connect_twentynine_hints"))
				   {
					   purchases[0] += 20;
				   }
				   if (purchase.getSku().equals("connect_sixty_hints"))
				   {
					   purchases[0] += 60;
				   }
				   try {
						update();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (CryptoInitializationException e) {
						e.printStackTrace();
					} catch (KeyChainException e) {
						e.printStackTrace();
					}

				}

			Log.d("test", "End consumption flow.");
		}
    };
	
    
    boolean verifyDeveloperPayload(Purchase p)
    {
    	String payload = p.getDeveloperPayload();
    	// the payload is not checked; every purchase is accepted
    	return true;
    }
}
