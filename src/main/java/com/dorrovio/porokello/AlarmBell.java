/*
 * Plays a bell sound chosen by a numeric bell id through a SoundPool. A play request loads a raw
 * resource and queues the sample id that load returns. Playback happens later in the pool's
 * load-complete callback. That callback plays every queued sample once the number of completions
 * equals the number of loads requested. The two counters and the queue are shared between the
 * request path and the callback.
 */
package com.dorrovio.porokello;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AlarmBell
{
    private SoundPool m_sp;
    private List<Integer> m_idsToPlay = new ArrayList<Integer>();
    private int m_cntToLoad = 0;
    private int m_cntLoaded = 0;

    public AlarmBell()
    {
        // API 21 and later get alarm usage with up to six streams; older releases use the legacy
        // constructor with three streams on the music stream.
        if(Build.VERSION.SDK_INT >=  21)
        {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            m_sp = new SoundPool.Builder()
                    .setAudioAttributes(aa)
                    .setMaxStreams(6)
                    .build();
        }
        else
            m_sp = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);

        // play the queued sounds once all of them have finished loading
        m_sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                // Completions are counted against m_cntToLoad, so the last completion of the
                // queue starts playback of all of it.
                m_cntLoaded++;
                // Completions count whatever their status is. With two loads pending, the second
                // callback plays both sample ids at full volume on both channels, priority 0, no
                // loop and normal rate.
                if(m_cntLoaded == m_cntToLoad)
                {
                    for(Integer id : m_idsToPlay)
                        m_sp.play(id, (float) 1.0, (float) 1.0, 0, 0, (float) 1.0);
                }
            }
        });
    }

    public void playUserSetting()
    {
        playAlarmBell(getBellResourceID(ServiceSettings.getReindeerBell()));
    }
    /**
     * Maps the stored bell setting to a raw resource with the same table as getBellResourceID, but
     * plays nothing.
     */
    public static int getUserSetting()
    {
        int bellId = ServiceSettings.getReindeerBell();
        int sound = R.raw.keski_kultainen_kello;
        switch(bellId)
        {
            case 2:
            {
                sound = R.raw.korkea_hopeinen_kello_6s;
                break;
            }
            case 3:
            {
                sound = R.raw.keski_kultainen_kello_kompressoitu_strong;
                break;
            }
            default:
            {
                break;
            }
        }
        return sound;
    }

    public void playBellId(int id)
    {
        playAlarmBell(getBellResourceID(id));
    }
    /**
     * Returns 1, 2 or 3, because nextInt(3) yields 0 to 2.
     */
    private int getRandomNumber()
    {
        Random random = new Random();
        return random.nextInt(3) + 1;
    }
    private void playAlarmBell(int toPlayId)
    {
        // Counters and queue are reset only once the earlier queue has played, so a request made
        // while a sample is still loading joins that queue.
        if (m_cntLoaded == m_cntToLoad) {
            m_cntToLoad = 0;
            m_cntLoaded = 0;
            m_idsToPlay.clear();
        }
        m_cntToLoad++;

        // The id is queued as soon as load returns, before loading has finished, so the callback
        // can find it. The resource is read through the application context.
        m_idsToPlay.add(m_sp.load(PoroApplication.getContext(), toPlayId, 1));
    }
    /**
     * Only ids 2 and 3 pick their own resources; 1 and every other value, negative ones included,
     * fall back to the default resource.
     */
    private int getBellResourceID(int id)
    {
        int sound = R.raw.keski_kultainen_kello;
        switch(id)
        {
            case 2:
            {
                sound = R.raw.korkea_hopeinen_kello_6s;
                break;
            }
            case 3:
            {
                sound = R.raw.keski_kultainen_kello_kompressoitu_strong;
                break;
            }
            default:
            {
                break;
            }
        }
        return sound;
    }
}
