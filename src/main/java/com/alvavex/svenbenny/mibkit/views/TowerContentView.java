/*
 * A FrameLayout that carries a Tower model through a plain getter and setter; every constructor
 * funnels into the three-argument one, with null attributes and style 0 as defaults.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Tower;

public class TowerContentView extends FrameLayout
{
  
  /**
   * Null until setTowerModel is called; the setter stores the given reference as is.
   */
  public Tower mTowerModel;
  
  public TowerContentView(Context context)
  {
    this(context, null, 0);
  }
  
  public TowerContentView(Context context, AttributeSet attrs)
  {
    
    this(context, attrs, 0);
    
  }
  
  public TowerContentView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

  }

  public Tower getTowerModel()
  {
    return mTowerModel;
  }

  public void setTowerModel(Tower mTowerModel)
  {
    this.mTowerModel = mTowerModel;
  }
  
  

}
