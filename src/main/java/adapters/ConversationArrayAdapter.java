/*
 * Binds chat messages to list rows: each row is a bubble aligned right for outgoing messages and
 * left for incoming ones, with sender name, send time, a pending clock, received and read ticks,
 * up to two action buttons taken from the message extras, and a confirmation button for messages
 * that have folio and proposito. Clicking an action or the confirmation button stores the message
 * plus a URL and title in the shared VALUES singleton, then starts WebViewActivity for result
 * through the hosting ConversationActivity, so the context given to the constructor must be that
 * activity. The adapter keeps its own messages_list, which getCount and getItem read, while add
 * also forwards to the base ArrayAdapter. The row view fields are reassigned on each getView, so
 * they point at the row being bound.
 */
package adapters;

import DTO.Contact;
import DTO.Message;
import DTO.OBJ;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbenix.mapcelmsgmapa.App;
import com.melbenix.mapcelmsgmapa.ConversationActivity;
import com.melbenix.mapcelmsgmapa.R;
import com.melbenix.mapcelmsgmapa.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import others.VALUES;

import utils.Ex;
import utils.TOOL;

public class ConversationArrayAdapter extends ArrayAdapter<Message> implements View.OnCreateContextMenuListener {
    static public int btn_confirmation = 1000056;
    private TextView tv_message;
    private TextView from_name;
    private TextView hour;

    private LinearLayout wrapper;
    private LinearLayout bubble;

    private LinearLayout bubble_and_caution;
    private ImageView img_clock;

    private ImageView img_checkIn1;
    private ImageView img_checkIn2;

    private TextView reqResp;
    private Context mContext;
    /**
     * Backing list for getCount and getItem; filled through add and emptied by clearData.
     */
    private List<Message> messages_list = new ArrayList<>();

    private LinearLayout ln_acctions;
    private LinearLayout ln_actions_b2b;

    private Button btn_actions;
    /**
     * Shared by ConfigViewB2B, which puts the confirmation button in slot 0, and by getView's
     * action loop, which then overwrites both slots with btn0 and btn1; it only holds references
     * for the row currently being bound.
     */
    private Button[] btn = new Button[2];
    /**
     * Order matters: btn_id[i] shows the action stored in uris[i].
     */
    private int[] btn_id = new int[]{R.id.btn0, R.id.btn1};
    private int[] btn_b2b_id = new int[]{R.id.btn_confirmation};

    private View.OnClickListener AcctionsListener;
    /**
     * Request code used by both click listeners, so the host activity's result handler receives
     * this value for every web view opened from a row.
     */
    public static final int REQ_CODE_WEB_ACTIVITY = 3;
    private View.OnClickListener MsgListener;
    private View.OnClickListener B2B_Listener;

    public ConversationArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.mContext = context;
    }

    /**
     * Must run before ConfigViewB2B and the rest of getView because they write into these fields;
     * looking the views up again on each bind is what makes a recycled convertView show the
     * current message.
     */
    private void Init(View row) {
        wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
        bubble = (LinearLayout) row.findViewById(R.id.bubble);
        bubble_and_caution = (LinearLayout) row.findViewById(R.id.bubble_and_caution);
        tv_message = (TextView) row.findViewById(R.id.comment);
        from_name = (TextView) row.findViewById(R.id.from_name);
        hour = (TextView) row.findViewById(R.id.hour);
        reqResp = (TextView) row.findViewById(R.id.reqResp);
        ln_acctions = (LinearLayout) row.findViewById(R.id.ln_actions);
        ln_actions_b2b = (LinearLayout) row.findViewById(R.id.ln_actions_b2b);


        img_checkIn1 = (ImageView) row.findViewById(R.id.img_checkIn1);
        img_checkIn2 = (ImageView) row.findViewById(R.id.img_checkIn2);
        img_clock = (ImageView) row.findViewById(R.id.img_clock);
    }


    /**
     * Hides the confirmation bar unless the message has folio and proposito; otherwise wires a
     * listener that builds the confirmation URL from the folio ID and the current contact's ID and
     * company ID, and picks the button icon from the folio state.
     */
    private void ConfigViewB2B(View row, final Message msg, int position) {

        if (!msg.hasFolioAndProposito()) {
            ln_actions_b2b.setVisibility(View.GONE);
            return;
        }
        ln_actions_b2b.setVisibility(View.VISIBLE);

        B2B_Listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the host activity's showMsgWithoutRed is called instead of
                // opening the web view.
                if (App.app.hasNetwork()) {
                    VALUES.getInstance().MSG_CURRENT = msg;
                    // The URI is reset first so a click from any view other than btn_confirmation
                    // opens the web view with an empty URI rather than a stale one.
                    VALUES.getInstance().URI_WEB_VIEW = "";
                    if (v.getId() == R.id.btn_confirmation) {
                        VALUES.getInstance().URI_WEB_VIEW = "http://www.b2bportal.example/B2BApi/PagesAdmin/FoliosConfirmar.aspx";
                        VALUES.getInstance().URI_WEB_VIEW += "?IdFolio=" + msg.getFolio().getID();
                        VALUES.getInstance().URI_WEB_VIEW += "&IdOper=" + VALUES.getInstance().data.contact_CURRENT.getID();
                        VALUES.getInstance().URI_WEB_VIEW += "&CiaID=" + VALUES.getInstance().data.contact_CURRENT.getCompId();
                        VALUES.getInstance().URI_WEB_VIEW_TITLE = "CONFIRMAR SERVICIOS";
                    }
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    ((ConversationActivity) mContext).startActivityForResult(intent, REQ_CODE_WEB_ACTIVITY);
                } else {
                    ((ConversationActivity) mContext).showMsgWithoutRed();
                }
            }
        };

        for (int i = 0; i < btn_b2b_id.length; i++) {
            btn[i] = (Button) row.findViewById(btn_b2b_id[i]);
            btn[i].setOnClickListener(B2B_Listener);
            // Later checks override earlier ones: default icon, red if the confirm page was viewed
            // at least once, green if a confirmation date exists, default again if a rejection
            // reason exists; viewed twice and confirmed gives green, confirmed and rejected gives
            // the default.
            Drawable dw = row.getResources().getDrawable(R.drawable.ic_action_accept);
            if (msg.getFolio().getNumVecesVistoConfirmar() > 0)
                dw = row.getResources().getDrawable(R.drawable.ic_action_accept_red);

            if (!TextUtils.isEmpty(msg.getFolio().getFechaConfirmacion())) {
                dw = row.getResources().getDrawable(R.drawable.ic_action_accept_green);
            }

            if (!TextUtils.isEmpty(msg.getFolio().getMotivoRechazado())) {
                dw = row.getResources().getDrawable(R.drawable.ic_action_accept);
            }
            btn[i].setCompoundDrawablesWithIntrinsicBounds(null, dw, null, null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Any exception goes to Ex.onError and the row is returned as far as it was set up, which
        // is still null if inflation of a new row failed.
        try {
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.listitem_conversation, parent,
                        false);
            }

            Init(row);

            //Esto sirve para configurar cuando ya tiene folio y proposito
            final Message msg = getItem(position);
            // May be null; the button loop reads indexes 0 and 1, so a non-null array needs at
            // least two entries.
            final String[] uris = msg.getURIS_From_Extras_V1();

            // Runs before the action loop because that loop reuses the btn array that this call
            // fills.
            ConfigViewB2B(row, msg, position);

            //Mostramos acctions
            AcctionsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (App.app.hasNetwork()) {
                        VALUES.getInstance().MSG_CURRENT = msg;
                        VALUES.getInstance().URI_WEB_VIEW = "";
                        if (v.getId() == R.id.btn0) {
                            // An action such as "page::Pay" yields URI "page" and title "Pay";
                            // without "::" the whole string becomes the URI and the title is
                            // empty.
                            String[] acction = uris[0].split("::");
                            VALUES.getInstance().URI_WEB_VIEW = acction.length > 1 ? acction[0] : uris[0];
                            VALUES.getInstance().URI_WEB_VIEW_TITLE = acction.length > 1 ? acction[1] : "";

                        } else if (v.getId() == R.id.btn1) {
                            String[] acction = uris[1].split("::");
                            VALUES.getInstance().URI_WEB_VIEW = acction.length > 1 ? acction[0] : uris[1];
                            VALUES.getInstance().URI_WEB_VIEW_TITLE = acction.length > 1 ? acction[1] : "";
                        }
                        Intent intent = new Intent(mContext, WebViewActivity.class);
                        ((ConversationActivity) mContext).startActivityForResult(intent, REQ_CODE_WEB_ACTIVITY);
                    } else {
                        ((ConversationActivity) mContext).showMsgWithoutRed();
                    }
                }
            };

            for (int i = 0; i < btn.length; i++) {
                btn[i] = (Button) row.findViewById(btn_id[i]);
                // A null array or an empty entry hides that button; otherwise it is shown with the
                // part after "::" as its text.
                if (uris == null || TextUtils.isEmpty(uris[i])) {
                    btn[i].setVisibility(View.GONE);
                } else if (uris != null) {
                    btn[i].setVisibility(View.VISIBLE);
                    // Each action is "url::title"; the title becomes the button text
                    String[] acction = uris[i].split("::");
                    btn[i].setText(acction.length > 1 ? acction[1] : "");
                    btn[i].setOnClickListener(AcctionsListener);
                }
            }

            // The body is empty, so taps on the message text do nothing through this listener.
            MsgListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            };

            // After setting the movement method, these calls turn off focus, click and long click
            // on the text view so only touches on links are handled by CustomLinkMovementMethod.
            tv_message.setMovementMethod(new CustomLinkMovementMethod());
            tv_message.setFocusable(false);
            tv_message.setClickable(false);
            tv_message.setLongClickable(false);
            //  Mostramos el mensaje de cada burbuja
            ln_acctions.setVisibility(View.GONE);
            tv_message.setText(msg.getBody());
            img_checkIn1.setVisibility(View.GONE);
            img_checkIn2.setVisibility(View.GONE);
            img_clock.setVisibility(View.GONE);
            reqResp.setVisibility(View.GONE);
            tv_message.setOnClickListener(MsgListener);


            // Outgoing: the clock shows until the message is sent, the first tick once a received
            // date is present, the second once a read date is present.
            if (msg.isOut()) {
                if (!msg.isSent())
                    img_clock.setVisibility(View.VISIBLE);

                if (msg.getfRecido() != null && !msg.getfRecido().equals(""))
                    img_checkIn1.setVisibility(View.VISIBLE);
                if (msg.getfLeido() != null && !msg.getfLeido().equals(""))
                    img_checkIn2.setVisibility(View.VISIBLE);
                OBJ to = OBJ.getFromList(msg);
                if (to != null) {
                    from_name.setText(to.toString());
                } else
                    from_name.setText("** NO AGREGADO");
            } else {


                // Incoming messages show the action bar only when there are action URIs and
                // non-empty extras.
                if (uris != null && msg.getExtras_V1() != null && !TextUtils.isEmpty(msg.getExtras_V1())) {
                    ln_acctions.setVisibility(View.VISIBLE);
                }

                {
                    Contact user = null;
                    // Destiny "O" or "S" looks up the contact, "G" looks up the group sender and
                    // prefixes "DE: "; when nothing is found the abstract contact's name is used,
                    // else the placeholder.
                    if (msg.getDestinyType().equals("O") || msg.getDestinyType().equals("S")) {
                        user = Contact.getFromList(msg);
                        if (user != null) {
                            from_name.setText(user.toString());
                        }
                    } else if (msg.getDestinyType().equals("G")) {
                        user = Contact.getFromListSender(msg);
                        if (user != null) {
                            from_name.setText("DE: " + user.toString());
                        }
                    }
                    if (user == null) {
                        if (msg.getContactAbstract() != null)
                            from_name.setText(msg.getContactAbstract().getNameOrNotContact());
                        else from_name.setText("** NO AGREGADO");
                    }
                }
            }


            // Name color is reset to azul on each bind and switched to black only for destiny type
            // "S".
            from_name.setTextColor(App.getContext().getResources().getColor(R.color.azul));

            if (msg.getDestinyType() != null && msg.getDestinyType().equals("S")) {
                from_name.setTextColor(Color.BLACK);
            }

            // When the send date is null the hour text is left unchanged, so a recycled row may
            // keep an older time.
            if (msg.getfEnviado() != null) {
                hour.setText(TOOL.stringToShortString(msg.getfEnviado()));
            }

            // Fresh params copying only width and height, so margins start at zero before being
            // set for the message direction.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    bubble_and_caution.getLayoutParams().width,
                    bubble_and_caution.getLayoutParams().height
            );
            tv_message.setTextColor(App.getContext().getResources().getColor(R.color.negro));

            if (msg.isOut()) {
                // The "_r_" bubble is used when isResp is true or ValReqResp is 1 or 2, but the
                // reqResp label only for 1 or 2; isResp true with ValReqResp 0 gives the alternate
                // bubble without the label.
                if (msg.isResp() || msg.ValReqResp() == 1 || msg.ValReqResp() == 2) {
                    bubble.setBackgroundResource(R.drawable.bubble_rigth_v2_r_nine);
                    if (msg.ValReqResp() == 1 || msg.ValReqResp() == 2)
                        reqResp.setVisibility(View.VISIBLE);
                } else {
                    bubble.setBackgroundResource(R.drawable.bubble_rigth_v2_nine);
                }

                // The 70-pixel left margin pushes the outgoing bubble to the right; the sender
                // name is hidden for outgoing rows.
                params.setMargins(70, 0, 0, 0);
                wrapper.setGravity(Gravity.RIGHT);
                from_name.setVisibility(View.GONE);
            } else {
                if (msg.isResp() || msg.ValReqResp() == 1 || msg.ValReqResp() == 2) {
                    bubble.setBackgroundResource(R.drawable.bubble_left_v2_r_nine);
                    if (msg.ValReqResp() == 1 || msg.ValReqResp() == 2)
                        reqResp.setVisibility(View.VISIBLE);
                } else
                    bubble.setBackgroundResource(R.drawable.bubble_left_v2_nine);

                {
                    tv_message.setTextColor(App.getContext().getResources().getColor(R.color.negro));
                    params.setMargins(0, 0, 0, 0);
                    wrapper.setGravity(Gravity.LEFT);
                    from_name.setVisibility(View.VISIBLE);


                }
            }

            bubble_and_caution.setLayoutParams(params);

            // The menu listener is this adapter, whose onCreateContextMenu adds no items.
            row.setOnCreateContextMenuListener(this);
            return row;
        } catch (Exception ex) {
            Ex.onError(ex);
        }
        return row;
    }

    @Override
    public void add(Message object) {
        // Adds to both lists so messages_list and the base adapter hold the same items.
        messages_list.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return messages_list.size();
    }

    @Override
    public Message getItem(int index) {
        return messages_list.get(index);
    }

    /**
     * Only messages_list is cleared, so getCount returns 0 while the base ArrayAdapter keeps its
     * items.
     */
    public void clearData() {
        messages_list.clear();
    }

    /**
     * Decodes the whole byte array; BitmapFactory returns null when the bytes are not a decodable
     * image.
     */
    public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }


    /**
     * Maps a touch to a character offset by subtracting padding and adding scroll, e.g. x=50 with
     * left padding 10 and scrollX 0 gives layout x=40, then finds the line and offset; DOWN
     * selects the link and UP fires it.
     */
    public class CustomLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget,
                                    Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Text without spans cannot hold links, so the event is not consumed.
                if (!(widget.getText() instanceof Spannable)) {
                    return false;
                }
                Spannable mySpannable = (Spannable) widget.getText();
                ClickableSpan[] link = mySpannable.getSpans(off, off, ClickableSpan.class);

                // Only the first clickable span at the offset is handled, and a hit consumes the
                // event.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(mySpannable,
                                mySpannable.getSpanStart(link[0]),
                                mySpannable.getSpanEnd(link[0]));
                    }
                    return true;
                } else {
                    Selection.removeSelection(mySpannable);
                }
            }
            // Misses and other actions such as move or cancel return false without calling the
            // superclass, so the touch is left to the row.
            return false;
        }
    }
}
