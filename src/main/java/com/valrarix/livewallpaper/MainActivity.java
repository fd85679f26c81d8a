/*
 * Shows the wallpaper clips in two grids, free and premium. The user ticks which clips the
 * wallpaper should play, and an in-app upgrade unlocks the premium set. Each tick is stored as a
 * resource entry name in the Selected table, which ServiceWa reads back to build its playlist. The
 * volume flag in the shared preferences file is read there too. The paid state lives in the pay
 * field and the boolResult preference; both paths that set it, a new purchase and an owned
 * purchase found when billing initializes, call Update to rebuild the grids.
 */
package com.valrarix.livewallpaper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.valrarix.livewallpaper.Dialogs.SettingDialog;
import com.valrarix.livewallpaper.Functional.DBHelper;
import com.valrarix.livewallpaper.Functional.ExpandableHeightGridView;
import com.valrarix.livewallpaper.Functional.GridViewAdapter;
import com.valrarix.livewallpaper.Interfaces.mainInterface;
import com.valrarix.livewallpaper.Structure.VideoInfo;

import org.apache.commons.lang3.ArrayUtils;

public class MainActivity extends AppCompatActivity implements mainInterface,BillingProcessor.IBillingHandler{
    Toolbar toolbar;
    Context context;
    Activity activity;
    ExpandableHeightGridView gridView,gridViewPremium;
    GridViewAdapter gridViewAdapter,gridViewAdapterPremium;
    VideoInfo[] allVideo;
    MenuItem volumeItem;
    SharedPreferences sharedPref;
    BillingProcessor bp;
    TextView textPremium;

    /**
     * Free clips, each pairing a raw video with its thumbnail drawable. Their order sets the
     * indices that reach OnCheck and OnPreview.
     */
    VideoInfo[]videosFree ={new VideoInfo(R.raw.s1,R.drawable.s1),
            new VideoInfo(R.raw.s2,R.drawable.s2),
            new VideoInfo(R.raw.s3,R.drawable.s3),
            new VideoInfo(R.raw.s4,R.drawable.s4),
            new VideoInfo(R.raw.s5,R.drawable.s5),
            new VideoInfo(R.raw.s6,R.drawable.s6),
            new VideoInfo(R.raw.s7,R.drawable.s7)};
    /**
     * Premium clips. Once paid they are appended after the free ones in allVideo, so s8 lands at
     * index 7.
     */
    VideoInfo[]videoPremium ={new VideoInfo(R.raw.s8,R.drawable.s8),
            new VideoInfo(R.raw.s9,R.drawable.s9),
            new VideoInfo(R.raw.s10,R.drawable.s10),
            new VideoInfo(R.raw.s11,R.drawable.s11),
            new VideoInfo(R.raw.s12,R.drawable.s12),
            new VideoInfo(R.raw.s13,R.drawable.s13),
            new VideoInfo(R.raw.s14,R.drawable.s14)};
    String licenseKey="YOUR_LICENSE_KEY";
    /**
     * Product id of the one-time upgrade; onBillingInitialized checks ownership of this same id.
     */
    String idProWallpaper="wallpaper_upgrade";
    /**
     * Cached paid state, loaded from boolResult in onCreate so premium clips show before billing
     * has initialized.
     */
    boolean pay=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity=this;
        context=this;
        // ServiceWa opens the same preferences file name, so the volume flag written here reaches
        // the wallpaper.
        sharedPref=getSharedPreferences("shareSettingsWallPapper",MODE_PRIVATE);
        pay=sharedPref.getBoolean("boolResult",false);
        // Billing callbacks come back to this activity through IBillingHandler.
        bp = new BillingProcessor(this, licenseKey, this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.MenuTitleToolbar));
        gridView = findViewById(R.id.gridView);
        textPremium= findViewById(R.id.textPremium);
        gridViewPremium= findViewById(R.id.gridViewPremium);
        // Update uses gridView, textPremium and gridViewPremium, so it must run after the
        // findViewById calls.
        Update();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.toolbar_main, menu);
        // The icon mirrors the stored volume flag, which defaults to on.
        volumeItem=menu.findItem(R.id.volume);
        boolean volume=sharedPref.getBoolean("volume",true);
        if(volume){
            volumeItem.setIcon(R.drawable.volume_up);
        }else{
            volumeItem.setIcon(R.drawable.volume_off);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled=true;
        switch (item.getItemId()) {
            case R.id.settings:
                new SettingDialog(context,activity);
                break;
            case R.id.volume:
                ChangeVolume();
                break;
            default:
                handled=false;
                break;
        }
        return handled;
    }
    /**
     * Flips the stored volume flag and the icon together; commit writes synchronously, so the
     * wallpaper reads the new value on its next visibility change.
     */
    void ChangeVolume(){
        boolean volume=sharedPref.getBoolean("volume",true);
        if(volume) {
            volumeItem.setIcon(R.drawable.volume_off);
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putBoolean("volume",false );
            ed.commit();
        }else{
            volumeItem.setIcon(R.drawable.volume_up);
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putBoolean("volume", true);
            ed.commit();

        }
    }
    /**
     * Builds allVideo and marks each clip whose entry name has a row in Selected. Paid users get a
     * new 14-element array, free clips then premium. Otherwise allVideo is the videosFree array
     * itself, so the isSelected flags land on its objects.
     */
    private void fillArray(){

        DBHelper dbHelper = new DBHelper(context,  DBHelper.Selected);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if(pay){
            allVideo=ArrayUtils.addAll(videosFree,videoPremium);
        }else{
            allVideo=videosFree;
        }
        for (int i=0;i<allVideo.length;i++) {
            // Matches by resource entry name rather than numeric id, which lets ServiceWa turn the
            // name back into an id with getIdentifier.
            Cursor cursor = db.rawQuery("SELECT * FROM Selected WHERE nameRaw = ?",
                    new String[]{context.getResources().getResourceEntryName(allVideo[i].idResoures)});
            if (cursor.moveToFirst()) {
                allVideo[i].isSelected=true;
            }
            cursor.close();
        }
        dbHelper.close();

    }

    @Override
    public void OnCheck(int id, boolean isCheck, boolean isPremium) {
        if(!isPremium) {
            DBHelper dbHelper = new DBHelper(context, DBHelper.Selected);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (isCheck) {
                // The name is looked up first, so ticking the same clip twice adds no duplicate
                // row.
                Cursor cursor = db.rawQuery("SELECT * FROM Selected WHERE nameRaw = ?",
                        new String[]{context.getResources().getResourceEntryName(allVideo[id].idResoures)});
                if (!cursor.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    cv.put("nameRaw", context.getResources().getResourceEntryName(allVideo[id].idResoures));
                    db.insert(dbHelper.getDatabaseName(), null, cv);
                }
                cursor.close();
            } else {
                String getResorcesName = context.getResources().getResourceEntryName(allVideo[id].idResoures);
                // Unticking removes the clip's row; if no row exists, nothing is deleted.
                db.delete("Selected", "nameRaw" + " = ?", new String[]{getResorcesName});
            }
            dbHelper.close();
        }else{
            paymant();
        }
    }

    private void paymant() {
        // The purchase flow's result returns through onActivityResult, which hands it to bp.
        bp.purchase(activity,idProWallpaper);
    }

    @Override
    public void OnPreview(int id,boolean isPremium) {
        if(pay){
            Intent videoActivity=new Intent(this, VideoActivity.class);
            videoActivity.putExtra("Res",allVideo[id].idResoures);
            startActivity(videoActivity);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        }else{
            if(isPremium) {
                Intent videoActivity=new Intent(this, VideoActivity.class);
                videoActivity.putExtra("Res",videoPremium[id].idResoures);
                startActivity(videoActivity);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
            else {
                Intent videoActivity=new Intent(this, VideoActivity.class);
                videoActivity.putExtra("Res",videosFree[id].idResoures);
                startActivity(videoActivity);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (bp != null)
            bp.release();

        super.onDestroy();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("boolResult", true);
        ed.commit();
        pay=true;
        Update();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
        // Skipped once paid. Otherwise it picks up an earlier purchase when boolResult is false
        // but the store lists the product as owned.
        if(!pay){
            boolean readyToPurchase = bp.loadOwnedPurchasesFromGoogle();
            if(readyToPurchase) {
                if(bp.isPurchased(idProWallpaper)){
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putBoolean("boolResult", true);
                    ed.commit();
                    pay=true;
                    Update();
                }

            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the billing library consume the result of its purchase flow first; any other result
        // goes to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds the grids from the current pay state; it runs at creation and after each change to
     * pay.
     */
    private void Update(){
        fillArray();
        gridViewAdapter = new GridViewAdapter(this, context, allVideo,false);
        gridView.setAdapter(gridViewAdapter);
        gridView.setFocusable(false);
        gridView.setExpanded(true);
        if(pay){
            // Paid users see every clip in the main grid, so the premium header and grid are
            // hidden.
            textPremium.setVisibility(View.GONE);
            gridViewPremium.setVisibility(View.GONE);
        }else {
            gridViewAdapterPremium = new GridViewAdapter(this, context, videoPremium, true);
            gridViewPremium.setAdapter(gridViewAdapterPremium);
            gridViewPremium.setFocusable(false);
            gridViewPremium.setExpanded(true);
        }

    }
}
