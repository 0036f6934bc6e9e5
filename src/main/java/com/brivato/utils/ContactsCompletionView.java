/*
 * Token text field whose tokens are plain Objects. Each token is drawn from the tag_token layout
 * and shows a TagDetail's name or, for anything else, a Person's email. Text typed without a
 * matching suggestion becomes a Person through defaultObject.
 */
package com.brivato.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivato.R;
import com.tokenautocomplete.TokenCompleteTextView;
import com.brivato.model.Person;
import com.brivato.model.TagDetail;

public class ContactsCompletionView extends TokenCompleteTextView<Object> {

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected  View getViewForObject(Object object) {
        LinearLayout view;
        if (object instanceof TagDetail) {
            TagDetail tagDetail = (TagDetail) object;
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching gives the token that parent's layout
            // parameters.
            view = (LinearLayout)inflater.inflate(R.layout.tag_token, (ViewGroup)ContactsCompletionView.this.getParent(), false);
            ((TextView)view.findViewById(R.id.tagToken)).setText(tagDetail.name);
        } else {
            // Any object that is not a TagDetail must be a Person, or this cast throws
            // ClassCastException.
            Person p = (Person)object;
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (LinearLayout)inflater.inflate(R.layout.tag_token, (ViewGroup)ContactsCompletionView.this.getParent(), false);
            ((TextView)view.findViewById(R.id.tagToken)).setText(p.getEmail());
        }
        return view;
    }

    @Override
    protected Object defaultObject(String source) {
        // The typed text is passed as both constructor arguments.
        return new Person(source, source);
    }

}
