/*
 * Wraps the activity_main layout, whose root view is itself the game surface, so one
 * EscapeTitanicSurfaceView object serves as both root and gameSurface. The inflate overloads build
 * the view from the layout and pass it to bind, which casts it and creates the binding.
 */
package com.ralvolor.escapethetitanic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ralvolor.escapethetitanic.EscapeTitanicSurfaceView;
import com.ralvolor.escapethetitanic.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final EscapeTitanicSurfaceView rootView;

  @NonNull
  public final EscapeTitanicSurfaceView gameSurface;

  private ActivityMainBinding(@NonNull EscapeTitanicSurfaceView rootView,
      @NonNull EscapeTitanicSurfaceView gameSurface) {
    this.rootView = rootView;
    this.gameSurface = gameSurface;
  }

  @Override
  @NonNull
  public EscapeTitanicSurfaceView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view on its own afterwards; when attachToParent is
    // true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed in is not an EscapeTitanicSurfaceView.
    EscapeTitanicSurfaceView gameSurface = (EscapeTitanicSurfaceView) rootView;

    return new ActivityMainBinding(gameSurface, gameSurface);
  }
}
