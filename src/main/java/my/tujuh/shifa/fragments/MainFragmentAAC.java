/*
 * Plays an AAC radio stream and shows what is on air. The play and stop buttons drive a
 * MultiPlayer, whose callbacks post button changes through uiHandler. While playing, a Timer asks
 * for a refresh every 5000 ms. Each refresh runs GetStreamInfoTask, which loads the shared
 * streamInfo field, fills the artist and song labels, and loads the album art. When isPlaying is
 * set, it also posts notification id 0. onCreateView must build the views, image loader and player
 * before the first fetch, because the task writes to all of them.
 */
package my.tujuh.shifa.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import my.tujuh.shifa.MainActivity;
import my.tujuh.shifa.R;
import my.tujuh.shifa.util.AuthImageDownloader;
import my.tujuh.shifa.util.Constants;
import my.tujuh.shifa.util.JsonHelper;
import my.tujuh.shifa.util.StreamInfo;

public class MainFragmentAAC extends Fragment implements View.OnClickListener, PlayerCallback {
    /**
     * Created in initializeMediaPlayer with this fragment as its PlayerCallback, so all player
     * events arrive in the methods below.
     */
    private MultiPlayer aacPlayer;
    private TextView artistTextView;
    private TextView songTextView;
    private ProgressBar progressBarLoading;
    private ImageView albumArtImageView;
    private ImageButton playButton;
    private ImageButton stopButton;
    /**
     * Built in onCreateView on the main thread, so runnables posted to it from player callbacks
     * may touch views.
     */
    private Handler uiHandler;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    DisplayImageOptions options;
    ImageLoaderConfiguration config;
    protected ImageLoader imageLoader;
    File cacheDir;
    /**
     * Starts as an empty StreamInfo from the constructor. GetStreamInfoTask overwrites it in the
     * background, and onPostExecute reads it.
     */
    StreamInfo streamInfo;
    /**
     * Timer ticks post through this handler, so GetStreamInfoTask is started on the handler's
     * thread, not on the Timer thread.
     */
    final Handler refreshInfoHandler = new Handler();
    /**
     * Null until the first play; each startPlaying cancels and replaces it.
     */
    Timer refreshTimer;
    int count = 0;
    NotificationManager notificationManager;
    /**
     * Set by the first notification and never cleared, so onDestroy only cancels id 0 once
     * something was posted.
     */
    boolean isNotified = false;
    /**
     * Mirrors the last flag from playerPCMFeedBuffer and is cleared by playerStopped. It decides
     * whether a refresh posts a notification and which button onResume shows.
     */
    boolean isPlaying = false;


    public MainFragmentAAC(){
        // The image loader configured in initializeUIElements uses this folder on external storage
        // as its disc cache.
        cacheDir = new File(Environment.getExternalStorageDirectory(), "radioapp/cache");
        streamInfo = new StreamInfo();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        uiHandler = new Handler();


        // Views and the image loader must exist before the fetch below, since its onPostExecute
        // writes to them.
        initializeUIElements(rootView);
        initializeMediaPlayer();

        // Fills the labels once before play is pressed. isPlaying is still false, so no
        // notification is posted.
        new GetStreamInfoTask().execute(Constants.INFO_URL);
        return rootView;
    }

    final Runnable updateInfoRunnable = new Runnable() {
        @Override
        public void run() {
            new GetStreamInfoTask().execute(Constants.INFO_URL);
        }
    };

    /**
     * Called from the Timer thread: it only counts the tick and hands the task start to
     * refreshInfoHandler.
     */
    private void updateInfo(){
        count++;
        refreshInfoHandler.post(updateInfoRunnable);
    }

    private void initializeMediaPlayer() {
        aacPlayer = new MultiPlayer(this);
    }

    private void initializeUIElements(View rootView) {
        progressBarLoading = (ProgressBar) rootView.findViewById(R.id.progressBarLoading);
        progressBarLoading.setVisibility(View.GONE);

        artistTextView = (TextView) rootView.findViewById(R.id.textViewArtist);
        // Both labels show the app name until the first fetch completes.
        artistTextView.setText(getString(R.string.app_name));
        songTextView = (TextView) rootView.findViewById(R.id.textViewSongName);
        songTextView.setText(getString(R.string.app_name));

        albumArtImageView = (ImageView) rootView.findViewById(R.id.imageViewAlbumArt);
        // The launcher icon is a placeholder until the image loader shows album art.
        Bitmap image = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        albumArtImageView.setImageBitmap(image);
        albumArtImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        playButton = (ImageButton) rootView.findViewById(R.id.imageButtonPlay);
        playButton.setOnClickListener(this);
        stopButton = (ImageButton) rootView.findViewById(R.id.imageButtonStop);
        stopButton.setOnClickListener(this);
        // Stays hidden until playerStarted or playerPCMFeedBuffer reports playback.
        stopButton.setVisibility(View.GONE);

        // logo_512 is shown while loading, for an empty URI and on failure. Loaded art is cached
        // in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.logo_512)
                .showImageForEmptyUri(R.drawable.logo_512)
                .showImageOnFail(R.drawable.logo_512)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // The disc cache has no size limit. Saved images are capped at 480x800 as JPEG quality 75.
        // The memory cache is limited to 2 * 1000 * 1000 = 2,000,000. Loading uses 10 threads at
        // priority NORM_PRIORITY - 2 = 3.
        config = new ImageLoaderConfiguration.Builder(getActivity())
                .discCache(new UnlimitedDiscCache(cacheDir))
                .imageDownloader(new AuthImageDownloader(getActivity(), 1000, 1000))
                .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75, null)
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000 * 1000))
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(10)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();


        // ImageLoader is a process-wide singleton, and init is reached each time the view is
        // created.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonPlay:
                startPlaying();
                break;
            case R.id.imageButtonStop:
                stopPlaying();
                break;
            default:
                break;
        }
    }


    private void startPlaying() {
        // playAsync returns at once; the buttons change only when the player calls back.
        aacPlayer.playAsync(Constants.STREAM_URL);
        // Cancelling the old timer keeps a second press of play from running two polling
        // schedules.
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = new Timer();
        // The first poll fires at once, then every 5000 ms until stopPlaying or a new start cancels
        // the timer.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateInfo();
            }
        }, 0, 5000);

    }

    private void stopPlaying() {
        aacPlayer.stop();
        // Id 0 is the id createNotification always uses.
        notificationManager.cancel(0);

        refreshTimer.cancel();
    }

    private void createNotification(String artist, String song) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getActivity())
                        .setContentIntent(pi)
                        .setSmallIcon(R.drawable.logo_96)
                        .setContentTitle(artist)
                        .setContentText(song);

        isNotified = true;

        // Reusing id 0 makes each poll replace the previous notification rather than add another.
        notificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        aacPlayer.stop();
        // Polling ends with the screen: a poll after it would notify without an activity.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        if (isNotified) {
            notificationManager.cancel(0);
        }
    }

    @Override
    public void playerStarted() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                progressBarLoading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void playerPCMFeedBuffer(final boolean isPlaying, int bufferSize, int bufferCapacity) {
        // Written on the player's calling thread and read on the main thread by onPostExecute and
        // onResume.
        this.isPlaying = isPlaying;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a true flag changes the buttons; a false one leaves them as they are.
                if (isPlaying) {
                    playButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void playerStopped(int perf) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                isPlaying = false;
                stopPlaying();
            }
        });
    }

    @Override
    public void playerException(Throwable t) {

    }

    @Override
    public void playerMetadata(String key, String value) {

    }

    @Override
    public void playerAudioTrackCreated(AudioTrack atrack) {

    }

    @Override
    public void onResume() {
        // Re-applies the playing button state when the fragment comes back to the foreground.
        if (isPlaying) {
            stopButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        }
        super.onResume();
    }

    /**
     * Passes its data through the shared streamInfo field; onPostExecute reads that field, not its
     * result argument.
     */
    class GetStreamInfoTask extends AsyncTask<String, Void, StreamInfo> {
        @Override
        protected StreamInfo doInBackground(String... uri) {
            streamInfo = JsonHelper.getFromServer(uri[0]);
            return null;
        }

        @Override
        protected void onPostExecute(StreamInfo result) {
            super.onPostExecute(result);
            artistTextView.setText(streamInfo.getArtist());
            songTextView.setText(streamInfo.getSongTitle());
            // Every 5000 ms poll calls this, even for the same art URL; the listener decides
            // whether to animate.
            imageLoader.displayImage(streamInfo.getAlbumArtUrl(), albumArtImageView, options, animateFirstListener);

            //only notify while the stream is playing
            if (isPlaying)
                createNotification(streamInfo.getArtist(), streamInfo.getSongTitle());
        }
    }

    /**
     * Fades in each image URI only on its first successful load. Later loads of the same URI, as
     * repeated polls cause, show without animation. The list only grows, keeping one entry per
     * distinct URI.
     */
    class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades in over 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
