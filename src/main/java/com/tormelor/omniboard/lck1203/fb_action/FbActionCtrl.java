/*
 * Loads tap areas from two XML files and decides which one, if any, a pen point falls in.
 * loadNeoLabPaper reads one fbActions.xml per paper type, B5 note and A4, into two lists of
 * ActionItemData. setUseNeoLabPaper picks which list findActionItemForNeoPen searches, and the
 * registered listener gets the first area that contains the point or a not-found call. The usual
 * order is to set a listener, load, pick a paper type and then query. All of these calls share the
 * one singleton instance.
 */
package com.tormelor.omniboard.lck1203.fb_action;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.tormelor.omniboard.lck1203.util.Lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.neolab.sdk.metadata.MetadataCtrl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FbActionCtrl {
    /**
     * Page sizes in the units the pen point is scaled into; parsed area coordinates are multiplied
     * by them, so those coordinates act as fractions of the page.
     */
    private final float NEOLAB_B5_NOTE_PAPER_WIDTH = 589.608f;
    private final float NEOLAB_B5_NOTE_PAPER_HEIGHT = 802.204f;

    private final float NEOLAB_A4_PAPER_WIDTH = 668.976f;
    private final float NEOLAB_A4_PAPER_HEIGHT = 915.59f;

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built object to other
     * threads.
     */
    private volatile static FbActionCtrl mInstance;
    private List<ActionItemData> mNeoLabB5NotePaperActionItemList = null;
    private List<ActionItemData> mNeoLabA4PaperActionItemList = null;
    private FbCommonDefine.NEOLAB_PAPER neolabPaperType = FbCommonDefine.NEOLAB_PAPER.NONE;

    private FbActionCtrl() {
    }

    public static FbActionCtrl getInstance() {
        if (mInstance == null) {
            synchronized (FbActionCtrl.class) {
                if (mInstance == null) {
                    mInstance = new FbActionCtrl();
                }
            }
        }
        return mInstance;
    }

    /**
     * Needs a listener set first, because both outcomes call it without a null check. Areas are
     * tried in file order, and the first one containing the point wins, so overlapping areas
     * resolve to the earlier entry. It returns true only when an area was reported.
     */
    public boolean findActionItemForNeoPen(float x, float y) {
        if (neolabPaperType == FbCommonDefine.NEOLAB_PAPER.B5_NOTE) {
            if (mNeoLabB5NotePaperActionItemList != null) {
                for (ActionItemData actionItemData :
                    mNeoLabB5NotePaperActionItemList) {
                    if (checkPointOnNeoLabB5NotePaperActionItem(actionItemData, x, y) == true) {
                        mOnFbActionCtrlListener.onFbActionClicked(actionItemData);
                        return true;
                    }
                }
            }
        }
        else if (neolabPaperType == FbCommonDefine.NEOLAB_PAPER.A4_PAPER) {
            if (mNeoLabA4PaperActionItemList != null) {
                for (ActionItemData actionItemData :
                        mNeoLabA4PaperActionItemList) {
                    if (checkPointOnNeoLabA4PaperActionItem(actionItemData, x, y) == true) {
                        mOnFbActionCtrlListener.onFbActionClicked(actionItemData);
                        return true;
                    }
                }
            }
        }

        // Reached when the paper type is NONE, when the chosen list is null or empty, or when no
        // area contains the point.
        mOnFbActionCtrlListener.onFbActionNotFound();
        return false;
    }

    public void setUseNeoLabPaper(FbCommonDefine.NEOLAB_PAPER neolabPaperType) {
        this.neolabPaperType = neolabPaperType;
    }

    /**
     * Builds each path as <external files
     * dir>/omni_dot_template/NL/paper/<b5_note|a4_paper>/fbActions.xml; must run before
     * findActionItemForNeoPen can find anything.
     */
    public void loadNeoLabPaper(Context context) {
        String b5NotePaperSavePath = new File(context.getExternalFilesDir(null), FbCommonDefine.ASSET_DOT_TEMPLATE_FOLDER).getAbsolutePath() + File.separator + "NL" + File.separator + "paper" + File.separator + "b5_note" + File.separator + FbCommonDefine.FBA_XML_FILE_NAME;

        if (mNeoLabB5NotePaperActionItemList != null) {
            mNeoLabB5NotePaperActionItemList.clear();
        } else {
            mNeoLabB5NotePaperActionItemList = new ArrayList<>();
        }

        // The returned list replaces the one just cleared or created; a missing file yields an
        // empty list, not null.
        mNeoLabB5NotePaperActionItemList = loadFbActionForTormelorPaper(b5NotePaperSavePath);

        String a4PaperSavePath = new File(context.getExternalFilesDir(null), FbCommonDefine.ASSET_DOT_TEMPLATE_FOLDER).getAbsolutePath() + File.separator + "NL" + File.separator + "paper" + File.separator + "a4_paper" + File.separator + FbCommonDefine.FBA_XML_FILE_NAME;

        if (mNeoLabA4PaperActionItemList != null) {
            mNeoLabA4PaperActionItemList.clear();
        } else {
            mNeoLabA4PaperActionItemList = new ArrayList<>();
        }

        mNeoLabA4PaperActionItemList = loadFbActionForTormelorPaper(a4PaperSavePath);
    }

    /**
     * Expects a FlipBookActions root whose PageActions children hold Action elements.
     * GlobalActions subtrees are skipped. On an XML or IO error it logs the message and returns
     * the items read before the failure, so a missing file gives an empty list.
     */
    private List<ActionItemData> loadFbActionForTormelorPaper(String path) {
        List<ActionItemData> actionItemDataList = new ArrayList<>();

        FileInputStream fileInputStream = null;

        try
        {
            fileInputStream = new FileInputStream(path);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(fileInputStream, null);
            parser.nextTag();

            // Throws XmlPullParserException unless the first tag is FlipBookActions; that is
            // caught below and yields an empty list.
            parser.require(XmlPullParser.START_TAG, null, "FlipBookActions");

            // The loop runs until the END_TAG that closes FlipBookActions. Text and other
            // non-start events are passed over by the continue.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("PageActions")) {
                    parser.require(XmlPullParser.START_TAG, null, "PageActions");

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        name = parser.getName();
                        if (name.equals("Action")) {
                            parser.require(XmlPullParser.START_TAG, null, "Action");

                            ActionItemData actionItemData = new ActionItemData();

                            String actionCodeStr = parser.getAttributeValue(null, "code");
                            // A missing or empty code attribute becomes -9999, the same sentinel
                            // ActionItemData uses.
                            if (actionCodeStr == null || actionCodeStr.isEmpty() == true) {
                                actionCodeStr = "-9999";
                            }

                            actionItemData.actionCode = Integer.parseInt(actionCodeStr);
                            actionItemData.actionName = parser.getAttributeValue(null, "name");
                            // sx, sy, ex, ey and shape must be present and numeric. The
                            // coordinates are page fractions, for example sx 0.5 on A4 means x
                            // 334.488.
                            actionItemData.startX = Double.parseDouble(parser.getAttributeValue(null, "sx"));
                            actionItemData.startY = Double.parseDouble(parser.getAttributeValue(null, "sy"));
                            actionItemData.endX = Double.parseDouble(parser.getAttributeValue(null, "ex"));
                            actionItemData.endY = Double.parseDouble(parser.getAttributeValue(null, "ey"));
                            actionItemData.shape = Integer.parseInt(parser.getAttributeValue(null, "shape"));
                            actionItemData.useDefaultImg = Boolean.parseBoolean(parser.getAttributeValue(null, "useDefaultImg"));

                            // Reads the attributes value1 to value4 into valueStrs slots 0 to 3.
                            // If Lib.decrypt throws for a slot, that slot holds the text "error".
                            for (int ii = 0; ii < 4; ii++) {
                                String valueEncrypt = parser.getAttributeValue(null, "value" + (ii + 1));
                                String valueDecrypt = "error";

                                try {
                                    valueDecrypt = Lib.decrypt(valueEncrypt);
                                } catch (Exception e) {
                                }

                                actionItemData.valueStrs[ii] = valueDecrypt;
                            }

                            actionItemDataList.add(actionItemData);

                            // Each Action must be an empty element: nextTag must land on its own
                            // END_TAG, or require throws and parsing stops.
                            parser.nextTag();

                            parser.require(XmlPullParser.END_TAG, null, "Action");
                        }

                    }
                } else if (name.equals("GlobalActions")) {
                    // Consumes the whole GlobalActions subtree so the outer loop continues after
                    // its end tag.
                    skipTag(parser);
                }
            }

            fileInputStream.close();
        } catch (XmlPullParserException e1) {
            Log.i("Rowan", "XmlPullParserException - e : " + e1.getMessage());
        } catch (IOException e2) {
            Log.i("Rowan", "IOException - e : " + e2.getMessage());
        }

        return actionItemDataList;
    }

    /**
     * Must be called on a START_TAG and returns positioned on the matching END_TAG.
     */
    private void skipTag(XmlPullParser p) throws XmlPullParserException, IOException {
        if (p.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting, for example <G><a/></G> goes 1, 2, 1, 0 and stops on </G>.
        int depth = 1;
        while (depth != 0) {
            switch (p.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Divides the raw point by MetadataCtrl.PIXEL_TO_DOT_SCALE, then tests it against the area
     * scaled to the B5 page, with both edges inclusive.
     */
    private boolean checkPointOnNeoLabB5NotePaperActionItem(ActionItemData actionItemData, float x, float y) {
        float posX = x / MetadataCtrl.PIXEL_TO_DOT_SCALE;
        float posY = y / MetadataCtrl.PIXEL_TO_DOT_SCALE;

        // For example, startX 0.1 and endX 0.2 accept posX from 58.9608 to 117.9216.
        if (posX >= (actionItemData.startX * NEOLAB_B5_NOTE_PAPER_WIDTH) && posX <= (actionItemData.endX * NEOLAB_B5_NOTE_PAPER_WIDTH)) {
            if (posY >= (actionItemData.startY * NEOLAB_B5_NOTE_PAPER_HEIGHT) && posY <= (actionItemData.endY * NEOLAB_B5_NOTE_PAPER_HEIGHT)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same inclusive test as the B5 version, but scaled by the A4 page size.
     */
    private boolean checkPointOnNeoLabA4PaperActionItem(ActionItemData actionItemData, float x, float y) {
        float posX = x / MetadataCtrl.PIXEL_TO_DOT_SCALE;
        float posY = y / MetadataCtrl.PIXEL_TO_DOT_SCALE;

        if (posX >= (actionItemData.startX * NEOLAB_A4_PAPER_WIDTH) && posX <= (actionItemData.endX * NEOLAB_A4_PAPER_WIDTH)) {
            if (posY >= (actionItemData.startY * NEOLAB_A4_PAPER_HEIGHT) && posY <= (actionItemData.endY * NEOLAB_A4_PAPER_HEIGHT)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stays null until setOnFbActionCtrlListener is called.
     */
    private OnFbActionCtrlListener mOnFbActionCtrlListener = null;

    public void setOnFbActionCtrlListener(OnFbActionCtrlListener listener) {
        mOnFbActionCtrlListener = listener;
    }

    public interface OnFbActionCtrlListener {
        public void onFbActionClicked(ActionItemData actionItemData);
        public void onFbActionNotFound();
    }
}
