/*
 * Spins an ImageView around its own centre. The constructor sets up an endless, evenly paced
 * 360-degree turn of 2000 ms per turn and attaches it to the view, and startAnimation starts it.
 */
package com.dorrovio.porokello.activity;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class RadarAnimation
{
    RotateAnimation m_anim;
    ImageView m_view;

    public RadarAnimation(ImageView view)
    {
        m_anim = new RotateAnimation(0.0f, 360.0f,
                                   Animation.RELATIVE_TO_SELF, 0.5f,
                                   Animation.RELATIVE_TO_SELF, 0.5f);
        m_view = view;
        m_anim.setInterpolator(new LinearInterpolator());
        m_anim.setRepeatCount(Animation.INFINITE);
        m_anim.setDuration(2000);
        m_view.setAnimation(m_anim);
    }

    public void startAnimation()
    {
        m_view.startAnimation(m_anim);
    }

    /**
     * Sets the time for one full turn in milliseconds; smaller values spin faster.
     */
    public void setDuration(int duration)
    {
        m_anim.setDuration(duration);
    }
}
