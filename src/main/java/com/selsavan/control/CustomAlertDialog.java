/*
 * Collects dialog settings through setters, then CreateDialog turns them into a separate
 * AlertDialog built with AlertDialog.Builder; this object acts as the settings holder and supplies
 * the layout inflater. The message, custom view, link flag and focus flag must be set before
 * CreateDialog, because the builder reads those fields at that moment. When the built dialog is
 * shown, its OnShowListener styles the buttons, title and message. It then routes each added
 * button's clicks to OnAlertDialogListener, and either focuses a button or sends delayed
 * accessibility events.
 */
package com.selsavan.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.utils.FontHelper;

import java.util.concurrent.TimeUnit;

public class CustomAlertDialog extends AlertDialog {
      /**
       * Colors, dimensions, strings and the builder all resolve through this context.
       */
      private Context m_Context = null;

      /**
       * Set by SetCustomView; CreateDialog installs it as the content and applies fonts to its
       * dialog_layout_root subtree.
       */
      private View m_layout = null;
      private Typeface m_FontRobotoRegular = null;
      private Typeface m_FontRobotoMedium = null;
      private OnAlertDialogListener m_OnAlertDialogListener = null;

      /**
       * Zero means no resource message was given; CreateDialog checks each of the three message
       * fields in turn.
       */
      private int m_MessageID = 0;
      private String m_Message = null;
      private Spanned m_SpannedMessage = null;

      private boolean m_bMessageWithLink = false;
      /**
       * While false and accessibility is on, the title is announced instead of a button receiving
       * focus.
       */
      private boolean m_bShowFocusButton = false;

      private AccessibilityManager m_accessibilityManager = null;

      public CustomAlertDialog(Context context) {
          super(context);

          // Every constructor ends in Init, so fonts and the accessibility manager exist before
          // any other method runs.
          Init(context);
      }

      public CustomAlertDialog(Context context, int style) {
          super(context, style);

          Init(context);
      }

      public CustomAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
          super(context, cancelable, cancelListener);

          Init(context);
      }

      private void Init(Context context) {
          m_Context = context;

          m_FontRobotoRegular = FontHelper.getFontRobotoRegular(m_Context);
          m_FontRobotoMedium = FontHelper.getFontRobotoMedium(m_Context);

          m_accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      }

      private int getColor(int resId) {
          return m_Context.getResources().getColor(resId);
      }

      private void setButtonStyle(Button button) {
          if (button != null) {
              button.setBackgroundColor(getColor(R.color.Transparent));
              button.setTextColor(getColor(R.color.attbutton_text));
              // getDimension returns pixels, and dividing by density gives back the dp figure,
              // which is then applied as sp: a 14dp dimension at density 2 gives 28 / 2 = 14sp.
              button.setTextSize(
                      TypedValue.COMPLEX_UNIT_SP,
                      m_Context.getResources().getDimension(R.dimen.Button_Text) / m_Context.getResources().getDisplayMetrics().density
              );
              button.setAllCaps(true);
              FontHelper.setTextviewFont(button, m_FontRobotoRegular);
          }
      }

      public void setOnAlertDialogListener(OnAlertDialogListener listener) {
          m_OnAlertDialogListener = listener;
      }

      /*
      * Apply style to the dialog
      * */
      public void setAlertDialogStyle(final AlertDialog dialog) {
          // Styles whichever dialog is passed rather than this one; CreateDialog calls it from
          // onShow, when the built dialog's buttons and text views exist.
          setButtonStyle(dialog.getButton(Dialog.BUTTON_POSITIVE));
          setButtonStyle(dialog.getButton(Dialog.BUTTON_NEGATIVE));
          setButtonStyle(dialog.getButton(Dialog.BUTTON_NEUTRAL));

          // android.R.id.title is the builder's default title view, which may be absent when a
          // custom title is used, hence the null check.
          TextView title = (TextView) dialog.findViewById(android.R.id.title);

          if (title != null) {
              // Apply font
              FontHelper.setTextviewFont(title, m_FontRobotoMedium);

              // Set title color
              title.setTextColor(getColor(R.color.AlertDialogTitle));
          }

          TextView message = (TextView) dialog.findViewById(android.R.id.message);

          if (message != null) {
              // Set text size
              message.setTextSize(
                      TypedValue.COMPLEX_UNIT_SP,
                      m_Context.getResources().getDimension(R.dimen.Body1_Text) / m_Context.getResources().getDisplayMetrics().density
              );

              // Set text color
              message.setTextColor(getColor(R.color.AlertDialogText));

              // Apply font
              FontHelper.setTextviewFont(message, m_FontRobotoRegular);

              message.setFocusable(true);
              message.setFocusableInTouchMode(true);

              if (m_bMessageWithLink) {
                  // LinkMovementMethod makes link spans in the message respond to taps, which
                  // matters only when a Spanned message with links is set.
                  message.setMovementMethod(LinkMovementMethod.getInstance());
              }
          }
      }

      /*
      * Apply font into dialog passed
      * */
      private void AppliesFont(ViewGroup root) {
          if (root != null) {
              // Walks the tree depth first, recursing into nested groups; a Button is a TextView,
              // so buttons inside the layout get the regular font too.
              for (int i = 0; i < root.getChildCount(); i++) {
                  final View view = root.getChildAt(i);

                  if (view instanceof TextView) {
                      TextView text = (TextView) view;

                      FontHelper.setTextviewFont(text, m_FontRobotoRegular);
                  } else if (view instanceof ViewGroup) {
                      AppliesFont((ViewGroup) view);
                  }
              }
          }
      }

      /*
      * SetCustomTitle
      * */
      public View SetCustomTitle(int layoutID, int titleID) {
          // Resolves the string resource and delegates to the String overload.
          return SetCustomTitle(layoutID, m_Context.getString(titleID));
      }

      public View SetCustomTitle(int layoutID, String title) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent; CreateDialog hands the result to the builder as the custom
        // title.
        View dialogLayout = inflater.inflate(layoutID, null);

        if (dialogLayout != null) {
            TextView textviewTitle = (TextView) dialogLayout.findViewById(R.id.textviewTitle);

            // A layout without a textviewTitle view is returned without any title text set.
            if (textviewTitle != null) {
                //Apply font
                FontHelper.setTextviewFont(textviewTitle, m_FontRobotoMedium);

                textviewTitle.setText(title);
            }
        }

        return dialogLayout;
      }

      /*
      * SetCustomView
      * */
      public View SetCustomView(int layoutID) {
          LayoutInflater inflater = getLayoutInflater();
          // When this dialog has a dialog_layout_root view, LayoutInflater attaches the layout to
          // it and returns that root; if findViewById gives null, the inflated layout itself is
          // returned and stored.
          m_layout = inflater.inflate(layoutID, (ViewGroup) findViewById(R.id.dialog_layout_root));

          return m_layout;
      }

      /*
      * The content message to show in the dialog
      * */
      public void setContentMessage(int resourceID) {
          m_MessageID = resourceID;
      }

      public void setContentMessage(String message) {
          m_Message = message;
      }

      public void setContentMessage(Spanned message) {
          m_SpannedMessage = message;
      }

      /*
      * Indicates if the dialog message has a link
      * */
      public void setContentMessageWithLink(boolean bLink) {
          m_bMessageWithLink = bLink;
      }

      /*
      * Indicates if the button should be focused on dialog appearance
      * */
      public void setFocusButtons(boolean bFocus) {
          m_bShowFocusButton = bFocus;
      }

      /*
      * Create dialog without title
      * */
      public Dialog CreateDialog(final boolean bCancelable) {
          // All ids zero, so no buttons and no title are added.
          return CreateDialog(bCancelable,0, 0, 0, 0, 0);
      }

      /*
      * Create a dialog with title
      * */
      public Dialog CreateDialog(final boolean bCancelable, int positiveButtonID, int negativeButtonID, int neutralButtonID, int layoutTitleID, int titleID) {
          return CreateDialog(bCancelable, positiveButtonID, negativeButtonID, neutralButtonID, layoutTitleID, titleID, null);
      }

      public Dialog CreateDialog(final boolean bCancelable, int positiveButtonID, int negativeButtonID, int neutralButtonID, int layoutTitleID, int titleID, String title) {
          AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);

          if (m_layout != null) {
              builder.setView(m_layout);
          }

          // The three message sources are applied in turn and each setMessage replaces the one
          // before, so a Spanned message wins over a String and a String over a resource id.
          if (m_MessageID != 0) {
              builder.setMessage(m_MessageID);
          }

          if (m_Message != null) {
              builder.setMessage(m_Message);
          }

          if (m_SpannedMessage != null) {
              builder.setMessage(m_SpannedMessage);
          }

          builder.setCancelable(bCancelable);

          if (positiveButtonID != 0) {
              // The empty listeners only give the builder a labelled button; real click handling
              // is installed in onShow, once the Button views exist.
              builder.setPositiveButton(positiveButtonID, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                  }
              });
          }

          if (negativeButtonID != 0) {
              builder.setNegativeButton(negativeButtonID, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                  }
              });
          }

          if (neutralButtonID != 0) {
              builder.setNeutralButton(neutralButtonID, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                  }
              });
          }

          // When both titleID and title are given, the string is applied second and replaces the
          // first; a nonzero layoutTitleID switches either one to an inflated custom title.
          if (titleID != 0) {
              if (layoutTitleID != 0)
                  builder.setCustomTitle(SetCustomTitle(layoutTitleID, titleID));
              else
                  builder.setTitle(titleID);
          }

          if (title != null) {
              if (layoutTitleID != 0)
                  builder.setCustomTitle(SetCustomTitle(layoutTitleID, title));
              else
                  builder.setTitle(title);
          }

          // Apply font
          if (m_layout != null) {
              // Fonts are applied to the custom view before the dialog is created; a layout
              // without dialog_layout_root gives a null root, which AppliesFont ignores.
              ViewGroup root = (ViewGroup) m_layout.findViewById(R.id.dialog_layout_root);
              AppliesFont(root);
          }

          final Dialog theDialog = builder.create();
          // Styling and button listeners wait for show, because AlertDialog creates its button and
          // title views only when it is first shown.
          theDialog.setOnShowListener(new DialogInterface.OnShowListener() {
              @Override
              public void onShow(final DialogInterface dialog) {
                  // Apply dialog style
                  setAlertDialogStyle((AlertDialog)dialog);

                  final Button Btn_Positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                  final Button Btn_Negative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                  final Button Btn_Neutral = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);

                  // Positive button listener
                  if (positiveButtonID != 0 && Btn_Positive != null) {
                      // A View.OnClickListener replaces AlertDialog's own button handling, so a
                      // click no longer dismisses the dialog by itself; the listener gets
                      // theDialog and must dismiss it if needed, and with no listener the click
                      // does nothing.
                      Btn_Positive.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              if (m_OnAlertDialogListener != null)
                                  m_OnAlertDialogListener.onPositiveButtonClicked(theDialog);
                          }
                      });
                  }

                  // Negative button listener
                  if (negativeButtonID != 0 && Btn_Negative != null) {
                      Btn_Negative.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              if (m_OnAlertDialogListener != null)
                                  m_OnAlertDialogListener.onNegativeButtonClicked(theDialog);
                          }
                      });
                  }

                  // Neutral button listener
                  if (neutralButtonID != 0 && Btn_Neutral != null) {
                      Btn_Neutral.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              if (m_OnAlertDialogListener != null)
                                  m_OnAlertDialogListener.onNeutralButtonClicked(theDialog);
                          }
                      });
                  }

                  // Runs only when the focus flag is off and accessibility is on; every other
                  // case, including the flag off with accessibility off, takes the else branch
                  // that focuses a button.
                  if (!m_bShowFocusButton && m_accessibilityManager.isEnabled()) {
                      if (m_accessibilityManager.isEnabled()) {
                          // Posted on the decor view with a one second delay, so the events fire a
                          // second after show; only a title view with the textviewTitle id is
                          // announced.
                          Runnable task = new Runnable() {
                              @Override
                              public void run() {
                                  TextView TextviewTitle = (TextView)((AlertDialog)dialog).findViewById(R.id.textviewTitle);

                                  if (TextviewTitle != null) {
                                      TextviewTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                                      TextviewTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                  }
                              }
                          };

                          ((AlertDialog) dialog).getWindow().getDecorView().postDelayed(task, TimeUnit.SECONDS.toMillis(1));
                      }
                  }
                  else {
                      // Set focus at the first button
                      Button button = Btn_Positive != null ? Btn_Positive : Btn_Negative != null ? Btn_Negative : Btn_Neutral;

                      // When none of the three buttons exists, nothing is focused.
                      if (button != null) {
                          // Set focus at the first button
                          final Button Btn = button;

                          // With accessibility on, focus is signalled to accessibility services
                          // through events a second later; otherwise the button takes input focus
                          // directly.
                          if (m_accessibilityManager.isEnabled()) {
                              Runnable task = new Runnable() {
                                  @Override
                                  public void run() {
                                      Btn.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                                      Btn.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                  }
                              };

                              Btn.postDelayed(task, TimeUnit.SECONDS.toMillis(1));
                          }
                          else {
                              Btn.setFocusable(true);
                              Btn.requestFocus();
                          }
                      }
                  }
              }
          });

          // Returned unshown; calling show on it triggers the OnShowListener above.
          return theDialog;
      }

      /**
       * Callbacks receive the built dialog, not this CustomAlertDialog, and fire only for buttons
       * given a nonzero id.
       */
      public interface OnAlertDialogListener {
          void onPositiveButtonClicked(Dialog dialog);

          void onNeutralButtonClicked(Dialog dialog);

          void onNegativeButtonClicked(Dialog dialog);
      }
}
