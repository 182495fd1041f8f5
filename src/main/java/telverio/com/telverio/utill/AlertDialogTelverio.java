/*
 * Builds and shows a full-screen custom dialog from the alert_dialog_telverio layout. The Builder
 * gathers the texts, colours, listeners, type and cancel flag. show() then fills the views and
 * uses the type to pick the visible button row, the icon and the button colours. The information,
 * warning and error types show a single OK button, while question shows a positive and negative
 * pair. Each button runs its listener, if set, and then dismisses the dialog. The returned
 * AlertDialogTelverio holds no reference to the dialog, so it cannot be used to close or change
 * it.
 */
package telverio.com.telverio.utill;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import telverio.com.telverio.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class AlertDialogTelverio {

    private AlertDialogTelverio() {
    }  // instances are only created through the Builder

    /**
     * Builder for AlertDialogTelverio.
     */
    public static class Builder {
        /**
         * Supplies both the dialog context and the resources used to resolve colours.
         */
        private Activity activity;
        private String title, message;
        /**
         * okBtnText is used only by the error, warning and information types; the other two texts
         * only by question.
         */
        private String positiveBtnText, negativeBtnText, okBtnText;
        /**
         * Passed to Dialog.setCancelable, so by default the back key does not close the dialog.
         */
        private boolean cancel = false;
        /**
         * Dialogs built without setDialogType show as errors.
         */
        private dialog_type alertType = dialog_type.error;
        /**
         * pBtnColor and nBtnColor are colour resource ids, with 0 meaning unset; show() reads
         * neither icon nor bgColor.
         */
        private int pBtnColor, nBtnColor, icon, bgColor;
        /**
         * Any of these may be null, in which case the button only dismisses the dialog.
         */
        AlertDialogListener pListener, nListener, oKListner;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }


        public Builder setMessage(String mgs) {
            this.message = mgs;
            return this;
        }



        public Builder setPositiveBtnText(String text) {
            this.positiveBtnText = text;
            return this;
        }

        /**
         * Expects a colour resource id such as R.color.green, not an ARGB value, because show()
         * passes it to getResources().getColor.
         */
        public Builder setPositiveBtnBackground(int color) {
            this.pBtnColor = color;
            return this;
        }

        public Builder setNegativeBtnText(String text) {
            this.negativeBtnText = text;
            return this;
        }

        /**
         * Same resource-id rule as setPositiveBtnBackground; 0 falls back to light gray in show().
         */
        public Builder setNegativeBtnBackground(int color) {
            this.nBtnColor = color;
            return this;
        }

        /**
         * dialog type warning/information/error/question
         */
        public Builder setDialogType(dialog_type type) {
            this.alertType = type;
            return this;
        }

        public Builder setOKBtnText(String text) {
            this.okBtnText = text;
            return this;
        }

        /**
         * @param cancel whether the dialog can be cancelled
         */
        public Builder setCancel(boolean cancel) {
            this.cancel = cancel;
            return this;
        }

        /**
         * Used only by the question type, whose positive button is the only one shown.
         */
        public Builder OnPositiveClicked(AlertDialogListener listener) {
            this.pListener = listener;
            return this;
        }

        public Builder OnNegativeClicked(AlertDialogListener listener) {
            this.nListener = listener;
            return this;
        }


        /**
         * Used by the error, warning and information types, which show only the OK button.
         */
        public Builder OnOkClicked(AlertDialogListener listener) {
            this.oKListner = listener;
            return this;
        }

        public AlertDialogTelverio show() {
            // A full-screen theme combined with a transparent window background lets the layout be
            // drawn over the current screen.
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.bg_transparent)));
            dialog.setCancelable(this.cancel);
            dialog.setContentView(R.layout.alert_dialog_telverio);
            LinearLayout okLayout = (LinearLayout) dialog.findViewById(R.id.ok_layout);
            LinearLayout yesNoLayout = (LinearLayout) dialog.findViewById(R.id.yes_no_layout);
            TextView txtTitle_Text = (TextView) dialog.findViewById(R.id.alert_title);
            TextView mgs_text = (TextView) dialog.findViewById(R.id.alert_message);
            CircleImageView image = (CircleImageView) dialog.findViewById(R.id.circle_image);
            Button nBtn = (Button) dialog.findViewById(R.id.negativeBtn);
            Button pBtn = (Button) dialog.findViewById(R.id.positiveBtn);
            Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
            txtTitle_Text.setText(title);
            mgs_text.setText(message);

            // The casts below require the button backgrounds in the layout to be GradientDrawable
            // shapes, or a ClassCastException is thrown.
            GradientDrawable drawable;
            switch (alertType) {
                case information: {
                    okLayout.setVisibility(View.VISIBLE);
                    // INVISIBLE hides the yes/no row but keeps its space in the layout, unlike
                    // GONE.
                    yesNoLayout.setVisibility(View.INVISIBLE);
                    image.setImageResource(R.drawable.info_blue_small);
                    drawable = (GradientDrawable) okBtn.getBackground();
                    drawable.setColor(activity.getResources().getColor(R.color.blue_dark));
                    // If setOKBtnText was never called, the button text is set to null.
                    okBtn.setText(okBtnText);
                    break;
                }
                case warning: {
                    okLayout.setVisibility(View.VISIBLE);
                    yesNoLayout.setVisibility(View.INVISIBLE);
                    image.setImageResource(R.drawable.exclamation);
                    drawable = (GradientDrawable) okBtn.getBackground();
                    drawable.setColor(activity.getResources().getColor(R.color.yellow_dark));
                    okBtn.setText(okBtnText);
                    break;
                }
                case error: {
                    okLayout.setVisibility(View.VISIBLE);
                    yesNoLayout.setVisibility(View.INVISIBLE);
                    image.setImageResource(R.drawable.cancel_small);
                    drawable = (GradientDrawable) okBtn.getBackground();
                    drawable.setColor(activity.getResources().getColor(R.color.red_dark));
                    okBtn.setText(okBtnText);
                    break;
                }
                case question: {
                    okLayout.setVisibility(View.INVISIBLE);
                    yesNoLayout.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.question_green_small);
                    nBtn.setText(negativeBtnText);
                    pBtn.setText(positiveBtnText);
                    drawable = (GradientDrawable) nBtn.getBackground();
                    // With nBtnColor left at 0 the gray resource is used; a nonzero value is
                    // resolved as a resource id.
                    drawable.setColor(activity.getResources().getColor(nBtnColor != 0 ? nBtnColor : R.color.light_gray));
                    drawable = (GradientDrawable) pBtn.getBackground();
                    drawable.setColor(activity.getResources().getColor(pBtnColor != 0 ? pBtnColor : R.color.green));
                    break;
                }
            }
            // Listeners are attached to all three buttons whatever the type; the hidden row's
            // buttons cannot be clicked while INVISIBLE.
            pBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pListener != null)
                        pListener.OnClick();
                    // The listener runs before dismiss, so it executes while the dialog is still
                    // showing.
                    dialog.dismiss();
                }
            });
            nBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (nListener != null)
                        nListener.OnClick();
                    dialog.dismiss();
                }
            });
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oKListner != null)
                        oKListner.OnClick();
                    dialog.dismiss();
                }
            });
            dialog.show();
            // A new empty object is returned each time; it carries none of the Builder's settings.
            return new AlertDialogTelverio();
        }
    }

    /**
     * Chooses the icon, the button colours and whether the OK row or the yes/no row is shown.
     */
    public enum dialog_type {
        error, warning, information, question
    }
}
