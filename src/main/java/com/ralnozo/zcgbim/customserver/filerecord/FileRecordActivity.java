/*
 * Shows a grid of one conversation's file, image, video and link messages and opens the one the
 * user taps. onCreate reads the "friendid" and "isGroupChat" extras and loads the matching
 * messages into records, then sets up the views and attaches the adapter. That order matters:
 * initViews sets the empty text from records, and refreshGrid needs gridView to exist. A tap
 * stores the message in selectedRecord before any download starts, and transferListener reads that
 * field when the download reports back, saves the result on the message and redraws the grid.
 * Files open from a local copy if one exists, links go to an ACTION_VIEW intent, and images and
 * videos go to GalleryActivity through its static currentMessage.
 */
package com.ralnozo.zcgbim.customserver.filerecord;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.GalleryActivity;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.utils.FileOpener;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 记录选择，缩略图，文件，链接，(视频) 这些消息
 */

public class FileRecordActivity extends BaseActivity
{
    private GridView                    gridView;
    private TextView                    emptyView;
    /**
     * Keeps the filtered messages in conversation order. FileRecordAdapter is given this same list
     * instance, so the grid shows later changes to it once notifyDataSetChanged runs.
     */
    private List<CustomServiceMessage>  records               = new ArrayList<CustomServiceMessage>();
    private FileRecordAdapter           adapter;
    /**
     * Holds the message tapped most recently. transferListener applies each download result to
     * whichever message this field holds when the callback fires.
     */
    private CustomServiceMessage        selectedRecord        = null;
    private boolean                     isGroupChat;
    private String                      friendId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_record_activity);
        // If the extras are missing, friendId is null and isGroupChat is false.
        friendId = getIntent().getStringExtra("friendid");
        isGroupChat = getIntent().getBooleanExtra("isGroupChat",false);
        loadRecords();
        initViews();
        refreshGrid();
    }

    /**
     * Only the first session returned by the query is used. A null or empty result, or any
     * exception (which is printed and swallowed), leaves records empty, and the empty text is then
     * shown.
     */
    private void loadRecords()
    {
        try
        {
            MessageStore messageStore = new MessageStore(this);
            List<ChatSession> sessions = messageStore.queryMessages(friendId,isGroupChat);
            if (sessions != null && sessions.size() > 0)
            {
                ChatSession session = sessions.get(0);
                List<CustomServiceMessage> allRecords = session.getMessages();
                // This loop keeps the messages in their stored order. For example, types [1, 2, 4,
                // 3, 8] keep only the 2, 4 and 8 messages.
                for (int i = 0; i < allRecords.size(); i++)
                {
                    CustomServiceMessage msg = allRecords.get(i);
                    // 4: file, 2: image, 5: video, 8: link
                    if (msg.getType() == 4 || msg.getType() == 2 ||
                            msg.getType() == 5 || msg.getType() == 8)
                    {
                        records.add(msg);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initViews()
    {
        ImageView backBtn = (ImageView)findViewById(R.id.left_bnt);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        emptyView = (TextView)findViewById(R.id.myText);
        // Visibility is decided once here from the loaded records and is not updated afterwards.
        if (records==null || records.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
        gridView = (GridView)findViewById(R.id.myGrid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // The position indexes records directly, which lines up with the adapter
                    // because both share the same list.
                    CustomServiceMessage message = records.get(position);
                    selectedRecord = message;
                    switch (message.getType())
                    {
                        // A file opens straight away when its local path is non-empty and the file
                        // exists. Otherwise a download is started that reports to
                        // transferListener. In this file, download state 1 is set when a download
                        // starts, 2 when the callback gets no usable file, and 3 on success.
                        case 4:
                            if (!TextUtils.isEmpty(message.getSubtitle()) &&
                                    FileUtils.exists(message.getSubtitle()))
                            {
                                File file = new File(message.getSubtitle());
                                FileOpener.openFile(file, FileRecordActivity.this);
                            }
                            else
                            {
                                FileUtils.downloadFile(message.getTitle(), downloadListenerFor(message));
                                message.setDirection(1);

                            }
                            break;
                        case 8:
                            // ACTION_VIEW on the parsed URI lets the system pick an app that
                            // handles the link.
                            Uri uri = Uri.parse(message.getContent());
                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                            startActivity(intent);
                            break;
                        case 2:
                            // An image opens only when getSenderAvatar is non-empty; otherwise the
                            // tap does nothing.
                            if (!TextUtils.isEmpty(message.getSenderAvatar()))
                            {
                                // The message reaches GalleryActivity through this static field,
                                // so it must be set before startActivity. The extras repeat the
                                // conversation key, and "position" is passed as the string "1".
                                GalleryActivity.currentMessage = message;
                                Intent galleryIntent = new Intent(FileRecordActivity.this, GalleryActivity.class);
                                galleryIntent.putExtra("position", "1");
                                galleryIntent.putExtra("isGroupChat",isGroupChat);
                                galleryIntent.putExtra("friendid",friendId);
                                startActivity(galleryIntent);
                            }
                            break;
                        case 5:
                            // Video opens the same gallery with the same extras, but with no path
                            // check first.
                            GalleryActivity.currentMessage = message;
                            Intent galleryIntent = new Intent(FileRecordActivity.this, GalleryActivity.class);
                            galleryIntent.putExtra("position", "1");
                            galleryIntent.putExtra("isGroupChat",isGroupChat);
                            galleryIntent.putExtra("friendid",friendId);
                            startActivity(galleryIntent);
                            break;
                    }
                }
                catch (Exception e)
                {
                    // Any failure, for example when no activity can handle the link intent, is
                    // printed and the tap is ignored.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The first call creates the adapter over records and attaches it to gridView. Later calls
     * only notify it of changes, so gridView must already be set by initViews.
     */
    private void refreshGrid()
    {
        try
        {
            if (adapter == null)
            {
                adapter = new FileRecordAdapter(this,records);
                gridView.setAdapter(adapter);
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Passes a download result to transferListener with selectedRecord set to the message whose
     * download produced it.
     */
    private ImageLoadListener downloadListenerFor(final CustomServiceMessage message)
    {
        return new ImageLoadListener()
        {
            @Override
            public void onFileDownloaded(String key)
            {
                selectedRecord = message;
                transferListener.onFileDownloaded(key);
            }

            @Override
            public void onVoiceDownloaded(String progress){}

            @Override
            public void onImageDownloaded(ImageView imageView,String key){}

            @Override
            public void onHeadPhotoDownloaded(ImageView imageView, String localPath){}

            @Override
            public void onVideoThumbnailDownloaded(String key,ImageView imageView) {}
        };
    }

    /**
     * Of these callbacks, only onFileDownloaded acts; the others are left empty.
     */
    public ImageLoadListener transferListener = new ImageLoadListener()
    {
        @Override
        public void onFileDownloaded(String key)
        {
            //下载回调
            try
            {
                // key is the downloaded file's path. If it is empty or the file is missing, the
                // message is marked 2 and nothing opens. Otherwise the path is saved, the message
                // is marked 3 and the file is opened.
                if (TextUtils.isEmpty(key) || (!FileUtils.exists(key)))
                {
                    selectedRecord.setDirection(2);
                }
                else
                {
                    selectedRecord.setSubtitle(key);
                    selectedRecord.setDirection(3);
                    File downloadFile = new File(key);
                    FileOpener.openFile(downloadFile,FileRecordActivity.this);
                }
                // The grid is redrawn in both cases so the cell reflects the new download state.
                refreshGrid();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onVoiceDownloaded(String progress){}

        @Override
        public void onImageDownloaded(ImageView imageView,String key)
        {
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String localPath){}

        @Override
        public void onVideoThumbnailDownloaded(String key,ImageView imageView) {}
    };
}
