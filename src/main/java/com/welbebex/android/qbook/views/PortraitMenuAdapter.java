/*
 * A drawer-menu list adapter whose rows are single image buttons. Each button's tag holds
 * "NAME:ON" or "NAME:OFF". A click flips the tag and icon through toggleImageView and broadcasts a
 * MenuButtonClicked intent carrying NAME and STATUS, except for the teacher-note button, which
 * copies a PDF from the assets to external storage and opens it. In the main activity the rows are
 * play, recording, info and teacher note, each stored by name in buttons. In other activities they
 * are paint, share and info, and a paint activity shows only the first two. A receiver registered
 * in the constructor sets the play button back to off when an auto-play-off broadcast arrives.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.interfaces.IMenuAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class PortraitMenuAdapter extends MenuAdapter implements View.OnClickListener, IMenuAdapter {

    Context context;
    /**
     * Filled only while building main-activity rows. When a row is rebuilt, its new view replaces
     * the earlier entry under the same name.
     */
    Hashtable<String, ImageView> buttons;
    // the teacher's note as the assets name it
    String teacherNoteAsset = "teachernote.pdf";

    public static String AUTO_PLAY_TURNED_OFF = "QBookNotification.action.AutoPlayTurnedOff";
    BroadcastReceiver broadcastReceiver;

    public PortraitMenuAdapter(Context context){
        super(context, R.layout.drawer_menu_portrait_layout);
        this.context = context;
        buttons = new Hashtable<String, ImageView>();

        final Context self = context;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {

                ((Activity)self).runOnUiThread(new Runnable() { @Override public void run()  {
                    String action = intent.getAction();
                if(AUTO_PLAY_TURNED_OFF.equals(action)){
                   ImageView button;
                   button = buttons.get("PLAY");
                   if( button != null ){
                       toggleImageView(button, false);
                   }
                   notifyDataSetChanged();
                }

                } } );
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(AUTO_PLAY_TURNED_OFF));
    }

    @Override
    public Hashtable<String,ImageView> getButtons() {
        return buttons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if (convertView == null) {
            Log.d("Gravity:", "getView() of PortraitMenyAdaptor.java: null " +position);

            rowView = setUpThumbnail(position, parent);

        }else
        {
            Log.d("Gravity:", "getView() of PortraitMenyAdaptor.java "+position);
            // A recycled row is kept only when its view id equals the requested position;
            // otherwise a fresh row is built.
            if(convertView.getId()!=position)
            {
                rowView = setUpThumbnail(position, parent);

            }

        }
            return  rowView;

    }
    @SuppressLint("NewApi")
    private View setUpThumbnail(int position, ViewGroup parent)
    {
        ViewHolder viewHolder;
        viewHolder = new ViewHolder();
        View rowView = ((Activity)context).getLayoutInflater().inflate(R.layout.drawer_menu_portrait_layout,null);
        ImageView imageView = (ImageView)rowView.findViewById(R.id.Drawer_Menu_ImageView);
        Log.d("Gravity:", "setUp setUpThumbnail() of PortraitMenyAdaptor.java");

        Log.d( "Debug", "cursor position - "+position );

        // Position selects the button. Every row gets this adapter as its click listener, so all
        // clicks are handled in onClick.
        if(context instanceof QbookMainActivity) {
            switch (position) {
                case 0:

                    buttons.put("PLAY", imageView);
                    if (((QbookMainActivity) context).getIsAutoPlay()) {
                        imageView.setImageResource(R.drawable.stop);
                        imageView.setTag("PLAY".concat(":").concat("ON"));
                    } else {
                        imageView.setImageResource(R.drawable.play);
                        imageView.setTag("PLAY".concat(":").concat("OFF"));
                    }
                    break;

                case 1:
                    imageView.setImageResource(R.drawable.recording);
                    imageView.setTag("RECORDING".concat(":").concat("OFF"));
                    buttons.put("RECORDING", imageView);
                    break;
                case 2:
                    buttons.put("INFO", imageView);
                    imageView.setImageResource(R.drawable.info);
                    imageView.setTag("INFO".concat(":").concat("OFF"));
                    break;
                case 3:
                    // The asset root is listed and matched ignoring case, so a file such as
                    // "TeacherNote.pdf" still counts. If the listing throws, fileExists stays
                    // false and the button is hidden.
                    Boolean fileExists = false;
                    try {
                        List<String> files = Arrays.asList(getContext().getAssets().list(""));
                        for (String file : files) {
                            if (file.equalsIgnoreCase("teacherNote.pdf")) {
                                fileExists = true;
                                teacherNoteAsset = file;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fileExists) {
                        // This button sets a background rather than an image, and its tag name has
                        // no branch in toggleImageView, so clicks leave its tag unchanged.
                        imageView.setBackgroundResource(R.drawable.download);
                        imageView.setTag("DOWNLOADING".concat(":").concat("OFF"));
                        buttons.put("DOWNLOADING", imageView);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                    break;
            } //end of switch case
            imageView.setOnClickListener(this);
        }//end of if
        else
        {
            switch (position) {
                case 0:


                    imageView.setImageResource(R.drawable.paint);
                    imageView.setTag("PAINT".concat(":").concat("ON"));
                    break;

                case 1:
                    imageView.setImageResource(R.drawable.language);
                    imageView.setTag("SHARE".concat(":").concat("OFF"));
                    break;
                case 2:
                // Positions 2 and 3 both show info. getCount returns 2 for the paint activity, so
                // there only paint and share appear.
                case 3:
                    imageView.setImageResource(R.drawable.info);
                    imageView.setTag("INFO".concat(":").concat("OFF"));
                    break;

            }
            imageView.setOnClickListener(this);

        }
        rowView.setTag(viewHolder);
        return rowView;
    }

    @Override
    public int getCount() {
        // The count must agree with the positions handled in setUpThumbnail: 4 rows in the main
        // activity, 2 in the paint activity.
        if( context instanceof PaintActivity ) {
            return 2;
        }else {
            return 4;
        }
    }

    public void setSelectedItem(int index){
        this.selectedItem = index;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The rows themselves are never enabled or selectable; only the image views inside them
        // react, through onClick.
        return false;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("QBookNotification.action.MenuButtonClicked");
        ImageView button = (ImageView) v;
        String tag = (String) v.getTag();

        // The status sent is the opposite of the tag before toggling: "PLAY:OFF" sends ON.
        String statusToSet = (isOptionOFF(tag))? "ON" : "OFF";
        // Only the main activity's drawer has submenus.
        String activeSubMenu = (context instanceof QbookMainActivity) ? ((QbookMainActivity)context).getDrawer().getActiveSubMenu() : "";

        // While a submenu is active, only a button whose tag starts with that submenu's name, or a
        // BG or PLAY button, changes its icon. The broadcast below is still sent for every button,
        // so with "INFO" active a click on recording sends STATUS ON while its icon stays off.
        if(activeSubMenu.equals("") || tag.startsWith(activeSubMenu)
                || tag.startsWith("BG") || tag.startsWith("PLAY"))
        {
            toggleImageView(button);
        }

        if(tag.startsWith("PLAY"))
        {
            intent.putExtra("NAME", "PLAY");
            intent.putExtra("STATUS", statusToSet);
            sendBroadcastMessage(intent);
        } else if(tag.startsWith("BG"))
        {
            intent.putExtra("NAME", "BG");
            intent.putExtra("STATUS", statusToSet);
            sendBroadcastMessage(intent);
        } else if(tag.startsWith("LANGUAGE"))
        {
            intent.putExtra("NAME", "LANGUAGE");
            intent.putExtra("STATUS", statusToSet);

            sendBroadcastMessage(intent);
        } else if(tag.startsWith("RECORDING"))
        {
            intent.putExtra("NAME", "RECORDING");
            intent.putExtra("STATUS", statusToSet);

            sendBroadcastMessage(intent);
        } else if(tag.startsWith("PAINT"))
        {
            intent.putExtra("NAME", "PAINT");
            intent.putExtra("STATUS", statusToSet);

            sendBroadcastMessage(intent);
        } else if(tag.startsWith("SHARE"))
        {
            intent.putExtra("NAME", "SHARE");
            intent.putExtra("STATUS", statusToSet);

            sendBroadcastMessage(intent);
        } else if(tag.startsWith("GAME"))
        {
            intent.putExtra("NAME", "GAME");
            intent.putExtra("STATUS", statusToSet);

            sendBroadcastMessage(intent);
        } else if(tag.startsWith("INFO"))
        {
            intent.putExtra("NAME", "INFO");
            intent.putExtra("STATUS", statusToSet);


            sendBroadcastMessage(intent);
        }else if(tag.startsWith("DOWNLOADING"))
        {
            CopyAssets();

        }
    }

    private void CopyAssets() {
        AssetManager assetManager = context.getAssets();
        // Without mounted external storage the user only gets a toast and nothing is copied.
        if(!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            Toast.makeText(context, "External Storage is not Available", Toast.LENGTH_SHORT).show();
            return;
        }
        File sdCardDir = Environment.getExternalStorageDirectory();
        String filename = "teachernote.pdf";
        // check if PDFs dir exists; if not, create it

        File f = new File(sdCardDir.getAbsolutePath()+"/PDFs");
        if (!f.exists()) {
            f.mkdir();
        }
        // The copy always gets the lower-case name inside the PDFs folder, whatever case the asset
        // name has.
        File file = new File(f +"/" + filename);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(teacherNoteAsset);
            out = new BufferedOutputStream(new FileOutputStream(file));
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {

            // On failure both streams are closed if they were opened, and any file at the target
            // path is removed, so the check below then reports it missing.
            Log.e("tag", e.getMessage());
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException closeFailed) {
                Log.e("tag", closeFailed.getMessage());
            }
            // a part copy, or one left from earlier, is not the note
            file.delete();
        }

        // Opens the file that this copy wrote.
        if(file.exists()){
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // FileProvider maps this authority to a configured provider and turns the file into a
            // content URI. The read-permission flag lets the receiving PDF viewer open it.
            Uri pdfUri = FileProvider.getUriForFile(context,
                    "com.welbebex.android.qbook.DOCR0001.provider", file);

            intent.setDataAndType(pdfUri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context,  "The file not exists! ", Toast.LENGTH_SHORT).show();
        }

    }
    // Utility method to copy in to out
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks and writes only the bytes each read returned, until read
        // reports -1 at the end of the stream.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

    }



    /**
     * Every stored button gets its "ON" text replaced by "OFF" and is given the bg_off image,
     * whatever kind of button it is.
     */
    public void setButtonsOff(){
        Enumeration<String> keys;
        keys = buttons.keys();

        System.out.println("Display result:");
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            ImageView button = buttons.get(key);
            updateImageView(button, ((String)button.getTag()).replace("ON", "OFF"), R.drawable.bg_off);
        }
    }

    @Override
    public void toggleImageView(ImageView imageView){
        toggleImageView(imageView, null);
    }

    /**
     * A null turnOn means flip: it becomes true when the tag is OFF. Replacing the text turns
     * "INFO:OFF" into "INFO:ON" and picks the matching drawable. Tags whose name has no branch
     * here are left untouched.
     */
    @Override
    public void toggleImageView(ImageView imageView, Boolean turnOn){
        String tag = (String)imageView.getTag();
        if(turnOn == null){
            turnOn = isOptionOFF(tag);
        }
        if(tag.startsWith("PLAY")){
            if(turnOn){
                updateImageView(imageView, tag.replace("OFF", "ON"),
                        R.drawable.stop);
            }else{
                updateImageView(imageView, tag.replace("ON", "OFF"),
                        R.drawable.play);
            }

        }else if(tag.startsWith("BG")){
            if(turnOn){
                updateImageView(imageView, tag.replace("OFF", "ON"),
                        R.drawable.bg_on);
            }else{
                updateImageView(imageView, tag.replace("ON", "OFF"),
                        R.drawable.bg_off);
            }
        }else if(tag.startsWith("LANGUAGE")){
            if(turnOn){
                updateImageView(imageView, tag.replace("OFF", "ON"),
                        R.drawable.language_on);
            }else{
                updateImageView(imageView, tag.replace("ON", "OFF"),
                        R.drawable.language);
            }
        }else if(tag.startsWith("RECORDING")) {
            if(turnOn){
                updateImageView(imageView, tag.replace("OFF", "ON"),
                        R.drawable.recording_on);
            }else{
                updateImageView(imageView, tag.replace("ON", "OFF"),
                        R.drawable.recording);
            }
        }else if(tag.startsWith("PAINT")) {
            if(turnOn){
                updateImageView(imageView, tag.replace("OFF", "ON"),
                        R.drawable.paint_on);
            }else{
                updateImageView(imageView, tag.replace("ON", "OFF"),
                        R.drawable.paint);
            }
        }else if(tag.startsWith("SHARE")) {
            if(turnOn){
                updateImageView(imageView, tag.replace("OFF", "ON"),
                        R.drawable.language_on);
            }else{
                updateImageView(imageView, tag.replace("ON", "OFF"),
                        R.drawable.language);
            }
        }else if(tag.startsWith("GAME")) {
            if(turnOn){
                updateImageView(imageView, tag.replace("OFF", "ON"),
                        R.drawable.game_on);
            }else{
                updateImageView(imageView, tag.replace("ON", "OFF"),
                        R.drawable.game);
            }
        }else if(tag.startsWith("INFO")) {
           if(turnOn){
                updateImageView(imageView, tag.replace("OFF", "ON"),
                        R.drawable.info_on);
            }else{
                updateImageView(imageView, tag.replace("ON", "OFF"),
                        R.drawable.info);
            }
        }
    }

    private void sendBroadcastMessage(Intent intent){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void updateImageView(ImageView imageView, String tag, int drawable){
        imageView.setTag(tag);
        imageView.setImageResource(drawable);
    }

    /**
     * Expects a ":" with text after it, or the index throws. Anything other than OFF, in any case,
     * counts as on.
     */
    private boolean isOptionOFF(String tag){
        if(tag.split(":")[1].equalsIgnoreCase("OFF")){
            return true;
        }
        else{
            return false;
        }
    }

    private int selectedItem;

    private static class ViewHolder {
        public ImageView imageView;
    }
}
