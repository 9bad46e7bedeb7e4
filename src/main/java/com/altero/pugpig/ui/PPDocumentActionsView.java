/*
 * Shows a document's metadata (name, subtitle or issue date, download size, page title and
 * summary) and a row of action buttons whose titles, enabled flags and visibility follow the
 * document's state, authorisation and purchase status. setCurrentDocument fills the fixed labels
 * and registers key-value observers on the document. State and data-source changes, page changes,
 * auth notifications and size changes are routed through updateDescriptionsAsync, which after a
 * short delay runs updateDescriptions, then refreshItems to lay out the labels, then
 * refreshButtons to decide visibility and place the buttons. Download progress updates skip that
 * chain and go straight to the progress view that shares the primary button's frame. Button
 * presses hand off to PPDocumentUtils, the purchases manager or the app delegate, and the owner
 * must call destroy to drop the observers.
 */
package com.altero.pugpig.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.ContentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.URLUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/***
 * The PPDocumentActionsView shows formatted information about the
 * document. It also displays buttons on the document details page,
 * depending on the state of the current document.
 *
 ***/
public class PPDocumentActionsView extends RelativeLayout implements Control {

    /**
     * Fraction 0–1 of the view's height reserved above the metadata; refreshItems multiplies it by
     * getHeight() to find the top of the text block.
     */
    private float _bottom;

    /**
     * Archive confirmation currently on screen, kept so a second press while it is showing doesn't
     * open another.
     */
    private AlertDialog activeDialog;

    /**
     * Null until setCurrentDocument is first called; refreshButtons treats null as no document and
     * hides the document-specific buttons.
     */
    private Document _currentDocument;

    Label _dateLabel;
    private PPProgressView _downloadProgress;
    private Label _downloadSizeLabel;

    /**
     * Page index into the data source; setCurrentPageNumber keeps it at 0 or more, and
     * updateDescriptions resets it to 0 when the document isn't downloaded.
     */
    int _currentPageNumber;

    private DocumentExtendedDataSource _dataSource;

    /**
     * Callback handed to the archive confirmation; stays null unless setArchiveDocumentAction is
     * called.
     */
    private Runnable _archiveDocumentAction = null;

    /**
     * Button titles indexed by document state 0–6, with index 7 for a document that needs
     * authorisation; filled by setupPrimaryActionButtonTitles.
     */
    private ArrayList _buttonTitles;

    /**
     * Cached PPDocumentUtils.hasPreview result: null means not yet computed, and
     * setCurrentDocument resets it to null so a new document is checked again.
     */
    private Boolean _currentDocumentHasPreview = null;
    Label _issueLabel;
    private ImageView _logo;
    private Button _previewButton;
    private Button _primaryActionButton;
    Label _summaryLabel;
    Label _titleLabel;

    /**
     * Reused on every onLayout to hold the new size, so the size check allocates nothing;
     * lastLayoutSize holds the size of the last layout that triggered a refresh.
     */
    private final Size tempLayoutSize = new Size(0, 0);
    private Size lastLayoutSize = new Size(0, 0);
    /**
     * Holds the target/selector pairs registered through the Control methods and dispatches events
     * to them.
     */
    private final Control.EventManager em = new Control.EventManager(this);

    Button _loginButton, _subscribeButton, _archiveButton, _cancelButton;

    /**
     * Opens the archive confirmation for the current document unless one is already showing,
     * passing it the stored archive action.
     */
    private void archiveButtonPressed() {
        if (activeDialog != null && activeDialog.isShowing()) {
            return;
        }

        activeDialog = PPDocumentUtils.confirmArchive(currentDocument(), _archiveDocumentAction);

    }

    /**
     * Treats the state number as the list index; states outside 0–7 fall outside the eight-entry
     * list.
     */
    private String buttonTitleForState(int state) {
        return (String) buttonTitles().get(state);
    }

    private ArrayList buttonTitles() {
        return _buttonTitles;
    }

    private void cancelButtonPressed() {
        PPDocumentUtils.cancelDownloading(currentDocument());
    }

    private Document currentDocument() {
        return _currentDocument;
    }

    /**
     * Computes hasPreview once per document and returns the cached value afterwards.
     */
    private boolean currentDocumentHasPreview() {
        if (_currentDocumentHasPreview == null) {

            _currentDocumentHasPreview = PPDocumentUtils.hasPreview(_currentDocument);

        }
        return _currentDocumentHasPreview;
    }

    private DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }


    /**
     * Unregisters the three document key paths and the auth-change notification registered by
     * setCurrentDocument and setupButtons; the owner must call this when discarding the view.
     */
    public void destroy() {
        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "downloadProgress");
            _currentDocument.removeObserver(this, "dataSource");
        }
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    /**
     * Called from onLayout when the size changes; both refreshes run after a 0.1 second delay
     * rather than inside the layout pass.
     */
    private void layoutSubviews() {
        updateDescriptionsAsync();

        refreshItemsAsync();

    }

    /**
     * Opens the login flow by routing the app's internal login URL through the application
     * delegate, which must be an AppDelegate for the cast to succeed.
     */
    private void loginButtonPressed() {
        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        appDelegate.routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
    }

    private ImageView logo() {
        return _logo;
    }

    private void previewButtonPressed() {
        PPDocumentUtils.download(_currentDocument, PPDocumentUtils.RequestedBy.User);
    }

    /**
     * Every primary press goes to purchase, whatever title refreshButton gave the button; in the
     * busy states the button is disabled, so no click arrives.
     */
    private void primaryButtonPressed() {
        PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
    }

    /**
     * Target of the auth-change notification registered in setupButtons by the string
     * "refreshAuthStatus", so renaming it breaks that subscription.
     */
    private void refreshAuthStatus() {
        updateDescriptionsAsync();
    }

    /**
     * Branch order matters: busy states 6, 3, 4 and 2 disable the button first; then state 5
     * without a preview shows the downloaded title; only then does an unpurchased document needing
     * authorisation show its price, so an unpurchased new (0) or updated (1) document gets the
     * price instead of its state title. If no branch matches, for example state 5 with a preview
     * and no authorisation needed, the title is empty and the enabled flag is left as it was.
     */
    private void refreshButton(Button button, Document doc) {

        String title = "";

        // the button title list is indexed by document state
        if (doc.state() == 6) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 3) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 4) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 2) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(false);
        } else if (doc.state() == 5 && !PPDocumentUtils.hasPreview(doc)) {
            title = buttonTitleForState(5);
            button.setEnabled(true);

        } else if (doc.requiresAuthorisation() && !doc.isPurchased()) {
            // When the store gives no price (null or an empty string), index 7, the
            // requires-authorisation title, is used instead.
            title = PPPurchasesManager.sharedManager().priceStringForDocument(doc);
            if (title == null || title.length() == 0)
                title = buttonTitleForState(7);
            button.setEnabled(true);
        } else if (doc.state() == 1) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(true);
        } else if (doc.state() == 0) {
            title = buttonTitleForState(doc.state());
            button.setEnabled(true);
        }
        button.setText(title);
        button.setGravity(Gravity.CENTER);
    }

    /**
     * Decides each label's and button's visibility from the document and purchase state, then
     * places the visible buttons in one centred row at the bottom; called at the end of every
     * refreshItems.
     */
    private void refreshButtons() {

        boolean _hasDocument = _currentDocument != null;

        // primary action button
        boolean _showPrimaryButton = _hasDocument;
        boolean _isReady;
        boolean _previewHidden;
        boolean _hideProgress;
        boolean _archiveHidden;
        boolean _subscribeHidden;

        if (_hasDocument) {
            // Ready means downloaded (5) or updated (1); ready documents get the archive button
            // and, when page zoom is disabled, hide everything else.
            _isReady = _currentDocument.state() == 5 || _currentDocument.state() == 1;

            // status of the primary button
            refreshButton(primaryActionButton(), _currentDocument);

            // The preview button shows only for a document that has a preview, needs
            // authorisation, has neither authorisation nor a purchase, and is not downloaded (5),
            // downloading (3), authorising (2) or processing (4).
            boolean _hasBlockingAuth = _currentDocument.requiresAuthorisation() && currentDocumentHasPreview() && !_currentDocument.hasAuthorisation() && !_currentDocument.isPurchased();
            _hasBlockingAuth = _hasBlockingAuth && _currentDocument.state() != 5 && _currentDocument.state() != 3 && _currentDocument.state() != 2 && _currentDocument.state() != 4;

            _previewHidden = !_hasBlockingAuth;

            // In state 0 a document needing authorisation shows the primary button only if already
            // purchased or buyable singly; in state 5 only a previewed, unpurchased, singly
            // buyable document shows it; in every other state it shows whenever there is a
            // document.
            if (_currentDocument.state() == 0) {
                if (_currentDocument.requiresAuthorisation()) {

                    if (_currentDocument.isPurchased() || PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument)) {
                        _showPrimaryButton = true;
                    } else {
                        _showPrimaryButton = false;
                    }
                }

            } else if (_currentDocument.state() == 5) {

                if (PPDocumentUtils.hasPreview(_currentDocument) && _currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased() && PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument)) {
                    _showPrimaryButton = true;
                } else {
                    _showPrimaryButton = false;
                }
            }

            // progress and cancel are only shown while downloading
            _hideProgress = _currentDocument.state() != 3;
            _archiveHidden = !_isReady;

            // show the subscribe button if we can
            _subscribeHidden = !PPPurchasesManager.sharedManager().canBuySubscription();
        } else {
            _isReady = false;
            _hideProgress = true;
            _previewHidden = true;
            _archiveHidden = true;
            _subscribeHidden = true;
        }

        boolean _showLoginButton;

        // Login is offered when the purchases manager allows login and the document needs
        // authorisation and isn't purchased.
        if (_currentDocument != null && PPPurchasesManager.sharedManager().canLogin() && _currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased()) {
            _showLoginButton = true;
        } else {
            _showLoginButton = false;
        }

        boolean _loginHidden;
        // For a document with a preview, login additionally requires that it has no authorisation
        // yet.
        if (PPDocumentUtils.hasPreview(_currentDocument)) {
            boolean _needsAuth = _currentDocument.requiresAuthorisation() && !_currentDocument.hasAuthorisation() && !_currentDocument.isPurchased();
            _loginHidden = !(_needsAuth && _showLoginButton);
        } else if (_currentDocument != null) {
            _loginHidden = !_showLoginButton;
        } else {
            _loginHidden = true;
        }

        // With page zoom disabled, a ready document hides every label and button; cancel ignores
        // hideAll but only shows in state 3, which is never ready, so it is hidden too.
        boolean hideAll = !PPConfig.sharedConfig().enableCanZoomPages() && _isReady;

        // Only phones count as landscape here; in phone landscape the date and summary hide, while
        // the issue and download size hide only for ready documents.
        boolean isLandscape = !PPTheme.isTablet() && getWidth() > getHeight();


        _issueLabel.setVisibility(hideAll == false && (isLandscape == false || _isReady == false) ? VISIBLE : GONE);
        _dateLabel.setVisibility(hideAll == false && isLandscape == false ? VISIBLE : GONE);
        _summaryLabel.setVisibility(hideAll == false && isLandscape == false ? VISIBLE : GONE);

        _downloadSizeLabel.setVisibility(hideAll == false && (isLandscape == false || _isReady == false) ? VISIBLE : GONE);

        _titleLabel.setVisibility(hideAll == true ? GONE : VISIBLE);
        _previewButton.setVisibility(hideAll == false && false == _previewHidden ? VISIBLE : GONE);
        primaryActionButton().setVisibility(hideAll == false && _showPrimaryButton ? VISIBLE : GONE);

        downloadProgress().setVisibility(hideAll == false && _hideProgress == false ? VISIBLE : GONE);

        _archiveButton.setVisibility(hideAll == false && _archiveHidden == false ? VISIBLE : GONE);

        _cancelButton.setVisibility(_hideProgress ? GONE : VISIBLE);
        _subscribeButton.setVisibility(hideAll == false && !_subscribeHidden ? VISIBLE : GONE);
        _loginButton.setVisibility(hideAll == false && !_loginHidden ? VISIBLE : GONE);

        // label the preview button for updated documents
        if (_previewButton.getVisibility() == VISIBLE && _currentDocument.state() == 1) {
            _previewButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_button_docview_updated));
        } else {
            _previewButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_button_docview_preview));
        }

        PPTheme theme = PPTheme.currentTheme();

        // Buttons are collected in a fixed left-to-right order: preview, primary, subscribe,
        // login, archive, cancel.
        ArrayList<Button> buttons = new ArrayList<>();

        if (_previewButton.getVisibility() == VISIBLE) {
            buttons.add(_previewButton);
        }
        if (primaryActionButton().getVisibility() == VISIBLE) {
            buttons.add(primaryActionButton());
        }
        if (_subscribeButton.getVisibility() == VISIBLE) {
            buttons.add(_subscribeButton);
        }
        if (_loginButton.getVisibility() == VISIBLE) {
            buttons.add(_loginButton);
        }
        if (_archiveButton.getVisibility() == VISIBLE) {
            buttons.add(_archiveButton);
        }
        if (_cancelButton.getVisibility() == VISIBLE) {
            buttons.add(_cancelButton);
        }

        float buttonWidth = theme.buttonWidth();
        float buttonHeight = theme.buttonHeight();

        int numButtons = buttons.size();
        float spacing = theme.buttonSpacing();
        // Centres the row: width 1000, button width 300, spacing 20 and three buttons give a
        // 940-wide row starting at 30. With no buttons xPos is half the width, so the shrink
        // branch, which divides by the count, is skipped.
        float xPos = getWidth() * .5f - ((numButtons * buttonWidth) + ((numButtons > 0 ? (numButtons - 1) : 0) * spacing)) * .5f;

        // shrink the buttons when they don't fit the width
        if (xPos < 0) {
            // Fits the row inside a spacing margin on each side: four buttons at width 1000 and
            // spacing 20 give floor((1000 - 40 - 60) / 4) = 225 each, starting at 20.
            buttonWidth = (float) Math.floor((getWidth() - 2 * spacing - ((numButtons - 1) * spacing)) / numButtons);
            xPos = spacing;
        }

        // The row sits documentButtonsSpace above the bottom; in portrait or square views it is
        // raised further by the navigation bar height.
        float yPos = getHeight() - theme.documentButtonsSpace() - buttonHeight;

        int smallGutter = 0;
        if (getWidth() <= getHeight()) {
            smallGutter = PPWindowUtils.getNavigationBarHeight();
        }

        Rect buttonFrame = new Rect(xPos, yPos - smallGutter, buttonWidth, buttonHeight);
        for (Button button : buttons) {
            ViewUtils.setViewFrame(button, buttonFrame);
            if (button == primaryActionButton()) {
                // The progress view gets the primary button's frame; it is added after every
                // button in setupButtons.
                ViewUtils.setViewFrame(downloadProgress(), buttonFrame);
            }
            button.invalidate();

            // Advances by the possibly shrunk width plus spacing, matching the width used in the
            // centring sum.
            buttonFrame.origin.x += buttonFrame.size.width + theme.buttonSpacing();
        }
    }

    private void refreshItemsAsync() {
        // Runs refreshItems by name after 0.1 seconds; the string must match the method name.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshItems", null, 0.1f);
    }

    private void setArchiveButton(Button archiveButton) {
        _archiveButton = archiveButton;
    }

    private void setBottom(float bottom) {
        _bottom = bottom;
    }

    private void setButtonTitles(ArrayList buttonTitles) {
        _buttonTitles = buttonTitles;
    }

    private void setDateLabel(Label dateLabel) {
        _dateLabel = dateLabel;
    }

    private void setDownloadProgress(PPProgressView downloadProgress) {
        _downloadProgress = downloadProgress;
    }

    private void setDownloadSizeLabel(Label downloadSizeLabel) {
        _downloadSizeLabel = downloadSizeLabel;
    }

    private void setIssueLabel(Label issueLabel) {
        _issueLabel = issueLabel;
    }

    private void setLogo(ImageView logo) {
        _logo = logo;
    }

    private void setPreviewButton(Button previewButton) {
        _previewButton = previewButton;
    }

    private void setPrimaryActionButton(Button primaryActionButton) {
        _primaryActionButton = primaryActionButton;
    }

    private void setSubscribeButton(Button subscribeButton) {
        _subscribeButton = subscribeButton;
    }

    private void setSummaryLabel(Label summaryLabel) {
        _summaryLabel = summaryLabel;
    }

    private void setTitleLabel(Label titleLabel) {
        _titleLabel = titleLabel;
    }

    /**
     * Creates the six themed buttons and the progress view, wires their clicks and adds them. The
     * titles must be built before the progress text is read from index 3, and the auth-change
     * registration here is what destroy removes.
     */
    private void setupButtons() {
        PPTheme theme = PPTheme.currentTheme();

        int backgroundColor = theme.colorForKey("Document.BackgroundColor");

        // refresh when the auth status changes
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);

        // get the titles
        setupPrimaryActionButtonTitles();

        Rect buttonRect = new Rect(0, 0, theme.buttonWidth(), theme.buttonHeight());


        setPrimaryActionButton(theme.buttonWithName("Document.ActionButton", buttonRect, backgroundColor));
        setSubscribeButton(theme.buttonWithName("Document.SubscribeButton", buttonRect, backgroundColor));
        _loginButton = theme.buttonWithName("Document.LoginButton", buttonRect, backgroundColor);

        setPreviewButton(theme.buttonWithName("Document.PreviewButton", buttonRect, backgroundColor));
        setArchiveButton(theme.buttonWithName("Document.ArchiveButton", buttonRect, backgroundColor));
        _cancelButton = theme.buttonWithName("Document.CancelButton", buttonRect, backgroundColor);

        setDownloadProgress(new PPProgressView(getContext()));

        // Index 3 is the downloading title; an empty or null entry leaves the progress view's text
        // unset.
        String downloadingText = (String) buttonTitles().get(3);

        // Styles the progress view like the action button: same background, a track colour
        // highlighted from it, the same font, caps, text colour and elevation.
        int actionButtonBackgroundColor = theme.colorForKey("Document.ActionButton.BackgroundColor");
        downloadProgress().setCornerRadius((int) theme.buttonCornerRadius());
        downloadProgress().setTrackImage(PPColorUtils.highlightColorForColor(actionButtonBackgroundColor));
        downloadProgress().setGravity(Gravity.CENTER);
        downloadProgress().setBackgroundColor(actionButtonBackgroundColor);
        downloadProgress().setFont(theme.fontForKey("Document.ActionButton.Font"));
        downloadProgress().setAllCaps(theme.booleanForKey("Document.ActionButton.AllCaps", true));
        downloadProgress().setTextColor(primaryActionButton().getTextColors().getDefaultColor());
        downloadProgress().setElevation(primaryActionButton().getElevation());

        if (downloadingText != null && !downloadingText.equals("")) {
            downloadProgress().setText(downloadingText);
        }

        ViewUtils.setViewFrame(downloadProgress(), buttonRect);
        primaryActionButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                primaryButtonPressed();
            }
        });

        _subscribeButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_subscribe));
        _subscribeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeButtonPressed();
            }
        });

        _loginButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_login));
        _loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButtonPressed();
            }
        });

        _previewButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_preview));
        _previewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                previewButtonPressed();
            }
        });

        _archiveButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_archive));
        _archiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                archiveButtonPressed();
            }
        });

        _cancelButton.setText(PPStringUtils.get(R.string.pugpig_button_cancel));
        _cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButtonPressed();
            }
        });


        addView(primaryActionButton());
        addView(_subscribeButton);
        addView(_loginButton);
        addView(_previewButton);
        addView(_archiveButton);
        addView(_cancelButton);
        addView(downloadProgress());

    }

    /**
     * The list order is the state-to-title mapping used by refreshButton: 0 new, 1 updated, 2
     * authorising, 3 downloading, 4 processing, 5 downloaded, 6 clearing, 7 requires
     * authorisation; reordering changes every title.
     */
    private void setupPrimaryActionButtonTitles() {
        setButtonTitles(new ArrayList<>(
                Arrays.asList(
                        PPStringUtils.get(R.string.pugpig_button_docview_new),
                        PPStringUtils.get(R.string.pugpig_button_docview_updated),
                        PPStringUtils.get(R.string.pugpig_button_docview_authorising),
                        PPStringUtils.get(R.string.pugpig_button_docview_downloading),
                        PPStringUtils.get(R.string.pugpig_button_docview_processing),
                        PPStringUtils.get(R.string.pugpig_button_docview_downloaded),
                        PPStringUtils.get(R.string.pugpig_button_docview_clearing),
                        PPStringUtils.get(R.string.pugpig_button_docview_requiresauthorisation)
                )
        ));
    }

    private void subscribeButtonPressed() {
        PPPurchasesManager.sharedManager().buySubscription();
    }


    @Override
    public void addActionForControlEvents(Object target, String selector, int controlEvents) {
        // Registration is delegated to the event manager, which owns all target/selector pairs for
        // this view.
        em.addActionForControlEvents(target, selector, controlEvents);
    }

    // lifecycle
    public PPDocumentActionsView(Context context) {
        super(context);
        initControl();
    }

    public PPDocumentActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPDocumentActionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    PPProgressView downloadProgress() {
        return _downloadProgress;
    }

    void initControl() {
        // Every label and button takes the theme's document background colour.
        int backgroundColor = PPTheme.currentTheme().colorForKey("Document.BackgroundColor");
        initControl(backgroundColor);
    }

    /**
     * Key-value callback for the three paths registered in setCurrentDocument. Progress updates go
     * straight to the progress view; state and data-source changes go through the delayed
     * description refresh; any other key path is ignored.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

        switch (keyPath) {
            case "downloadProgress":
                downloadProgress().setProgress(_currentDocument.downloadProgress());
                break;
            case "state":
                updateDescriptionsAsync();
                break;
            case "dataSource":
                updateDescriptionsAsync();
                break;
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();

        // Refreshes only when the size differs from the last refreshing layout, so repeated passes
        // at the same size do no work.
        if (!lastLayoutSize.equals(tempLayoutSize)) {
            layoutSubviews();
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
        }
    }

    Button primaryActionButton() {
        return _primaryActionButton;
    }

    /**
     * populates the screen with all the UI elements
     * sets the label text and positions all the subviews related
     * to the documents bottom view.
     */
    void refreshItems() {

        PPTheme theme = PPTheme.currentTheme();

        // Fixed limit, scaled from 189 density units, used to decide whether the issue and date
        // fit above the reserved area.
        float actionsViewHeight = theme.scaleToDisplayDensity(189);
        // Top of the metadata block: the reserved fraction of the height plus 24 scaled units,
        // e.g. height 1000 and _bottom 0.5 give 500 plus the offset.
        float metaData_top = getHeight() * _bottom + theme.scaleToDisplayDensity(24);

        float textWidth = getWidth() - theme.outerGutter() * 2f;

        // height of a single line
        String singleLineString = "Tj";
        Size totalStringSize = PPStringUtils.stringSizeWithLabel(singleLineString, _issueLabel, new Size(textWidth, 1000));
        // Adds 10% to one measured line; the single-line labels below use this as their height
        // bound.
        float lineHeight = totalStringSize.height * 1.1f;

        Size issueSize = PPStringUtils.stringSizeWithLabel(_issueLabel.getText(), _issueLabel, new Size(textWidth, lineHeight));

        Size dateSize = PPStringUtils.stringSizeWithLabel(_dateLabel.getText(), _dateLabel, new Size(textWidth, lineHeight));

        Size titleSize = PPStringUtils.stringSizeWithLabel(_titleLabel.getText(), _titleLabel, new Size(textWidth, lineHeight));

        Size downloadSizeLabel = PPStringUtils.stringSizeWithLabel(_downloadSizeLabel.getText(), _downloadSizeLabel, new Size(textWidth, lineHeight));

        float topAnchor = getHeight() - theme.upperGutter();

        Rect newThumbnailFrame = new Rect();
        // Caps the frame's height at topAnchor and scales its width by the same ratio to keep the
        // aspect.
        if (newThumbnailFrame.size.height > topAnchor) {
            newThumbnailFrame.size.width = (newThumbnailFrame.size.width * topAnchor) / newThumbnailFrame.size.height;
            newThumbnailFrame.size.height = topAnchor;
        }

        float spacing = theme.actionsViewSpacing();
        newThumbnailFrame.origin.x = theme.outerGutter();

        float topGap = 0;

        // When hosted by a ContentViewController, the text starts below its toolbar.
        if (getContext() instanceof ContentViewController) {
            ContentViewController controller = (ContentViewController) getContext();

            ViewGroup toolbar = controller.toolbar();
            if (toolbar != null) {
                topGap = toolbar.getHeight();
            }
        }

        newThumbnailFrame.origin.y = topGap + theme.scaleToDisplayDensity(8);

        float topOfText = theme.outerGutter();
        float y = (newThumbnailFrame.origin.y + newThumbnailFrame.size.height);

        float dateMaxY = y + spacing + dateSize.height;
        // If the issue and date would pass the 189-unit limit, the text jumps below the reserved
        // area (metaData_top plus three spacings); otherwise it follows the frame with one
        // spacing.
        if (dateMaxY + issueSize.height > actionsViewHeight) {
            y = metaData_top + spacing * 3;
        } else {
            y += spacing;
        }

        ViewUtils.setViewFrame(_issueLabel, new Rect(topOfText, y, issueSize.width, issueSize.height));
        // Each label is placed from the previous label's frame, not from its measured size.
        y = (_issueLabel.getTop() + _issueLabel.getHeight());
        ViewUtils.setViewFrame(_dateLabel, new Rect(topOfText, y, dateSize.width, dateSize.height));

        y = (_dateLabel.getTop() + _dateLabel.getHeight());

        float x = getWidth() * .5f - titleSize.width * .5f;

        int titleSpacing;
        // Gap under the reserved area: two spacings in landscape, four in portrait, used only when
        // the date ends above metaData_top.
        if (getWidth() > getHeight()) {
            titleSpacing = 2;
        } else {
            titleSpacing = 4;
        }

        if (y < metaData_top) {
            y = metaData_top + spacing * titleSpacing;

        }

        y -= theme.documentButtonsSpace();

        // An empty title, as set by updateDescriptions for documents not downloaded, keeps its old
        // frame and adds no height.
        boolean hasTitleLabel = _titleLabel.getText() != null && !_titleLabel.getText().equals("");

        if (hasTitleLabel) {
            ViewUtils.setViewFrame(_titleLabel, new Rect(x, y, titleSize.width, titleSize.height));

            y += _titleLabel.getHeight();
        }

        // Summary line limit: tablets allow 6 in portrait and 3 in landscape (2 when the download
        // size text has height); phones allow 4 in portrait (3 with download size text) and 1 in
        // landscape.
        int minLines = 4;
        if (PPTheme.isTablet()) {
            minLines = 6;
            if (getWidth() > getHeight()) {
                if (downloadSizeLabel.height > 0) {
                    minLines = 2;
                } else {
                    minLines = 3;
                }
            }
        } else {
            minLines = 4;
            if (getWidth() > getHeight()) {
                minLines = 1;
            } else if (downloadSizeLabel.height > 0) {
                minLines = 3;
            }
        }

        _summaryLabel.setMaxLines(minLines);

        float _labelWidth = getWidth() * .7f;
        // The summary spans 70% of the width, centred; its height is measured against an
        // effectively unlimited bound.
        Size requiredSize = PPStringUtils.stringSizeWithLabel(_summaryLabel.getText(), _summaryLabel, new Size(_labelWidth, 0x7FFFFFFF));

        float padding = theme.scaleToDisplaySize(getWidth() > getHeight() ? 5 : 10);
        y += padding;
        x = getWidth() * .5f - _labelWidth * .5f;

        ViewUtils.setViewFrame(_summaryLabel, new Rect(x, y, _labelWidth, requiredSize.height));

        x = getWidth() * .5f - downloadSizeLabel.width * .5f;
        // Centres the download size label just above the buttons: height 1000, button height 50,
        // documentButtonsSpace 20 and label height 20 put it at 900–920, 10 above the row at 930
        // before any navigation bar raise.
        ViewUtils.setViewFrame(_downloadSizeLabel, new Rect(x, getHeight() - theme.buttonHeight() - theme.documentButtonsSpace() - 1.5f * downloadSizeLabel.height, downloadSizeLabel.width, downloadSizeLabel.height));

        // Buttons are refreshed last, and refreshButtons sets the label visibilities again from
        // its own flags.
        refreshButtons();


    }

    @Override
    public void removeActionForControlEvents(Object target, String selector, int controlEvents) {
        em.removeActionForControlEvents(target, selector, controlEvents);
    }

    public void sendActionsForControlEvent(int event, Object object) {
        // Sends with a caller-chosen sender, unlike the override below, which always sends this
        // view.
        em.sendActionsForControlEvents(event, object);
    }

    @Override
    public void sendActionsForControlEvents(int event) {
        em.sendActionsForControlEvents(event, this);
    }

    public void setArchiveDocumentAction(Runnable action) {
        _archiveDocumentAction = action;
    }

    /**
     * Does nothing when the same document is set again. The argument must not be null, since
     * observers are added to it straight away. The three observers move from the old document to
     * the new one, then the primary button, name, subtitle or date and download size are filled
     * before the description refresh is scheduled.
     */
    public void setCurrentDocument(Document document) {
        if (document != _currentDocument) {
            _currentDocumentHasPreview = null;

            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "downloadProgress");
                _currentDocument.removeObserver(this, "dataSource");
            }

            _currentDocument = document;

            _currentDocument.addObserver(this, "state", 0, null);
            _currentDocument.addObserver(this, "downloadProgress", 0, null);
            _currentDocument.addObserver(this, "dataSource", 0, null);

            refreshButton(primaryActionButton(), _currentDocument);

            _issueLabel.setText(document.name());

            // A subtitle category replaces the issue date; without one the date is formatted in a
            // UK locale as day, full month name and year.
            String category = _currentDocument.categoryWithScheme("http://schema.pugpig.com/subtitle");
            if (category != null) {
                _dateLabel.setText(category);
            } else {
                SimpleDateFormat theFormatter = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
                _dateLabel.setText(theFormatter.format(document.issueDate()));
            }

            category = _currentDocument.categoryWithScheme("http://schema.pugpig.com/download_size");

            _downloadSizeLabel.setText(category);

            updateDescriptionsAsync();
        }
    }

    public void setCurrentPageNumber(int pageNumber) {
        if (pageNumber != _currentPageNumber) {
            // Negative pages clamp to 0; the change check compares the raw value, so passing -1
            // while on page 0 still schedules a refresh.
            _currentPageNumber = pageNumber < 0 ? 0 : pageNumber;
            updateDescriptionsAsync();
        }
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        // No refresh is scheduled here; the new source is used by the next updateDescriptions.
        _dataSource = dataSource;
    }

    /**
     * Sets the fraction (0-1) of the view's height, measured from the top, that is reserved
     * above the document metadata; the text is laid out below it.
     *
     * @param percentage between 0-1, the fraction of the view's height reserved above the text.
     */
    public void setReservedThumbnailAreaWithTop(float percentage) {
        setBottom(percentage);
    }

    /**
     * A downloaded document with a data source shows the current page's title and summary when the
     * page number is in range, and keeps its old text otherwise; anything else resets to page 0,
     * clears the title and shows the document description. It ends with a synchronous
     * refreshItems, whose refreshButtons call sets the download size visibility again.
     */
    void updateDescriptions() {
        if (dataSource() != null && PPDocumentUtils.isDownloaded(currentDocument())) {
            if (_currentPageNumber >= 0 && _currentPageNumber < dataSource().numberOfPages()) {
                _titleLabel.setText(dataSource().titleForPageNumber(_currentPageNumber));
                _summaryLabel.setText(dataSource().summaryForPageNumber(_currentPageNumber));
            }

            _downloadSizeLabel.setVisibility(GONE);

        } else {
            _currentPageNumber = 0;
            _titleLabel.setText("");
            _summaryLabel.setText(_currentDocument != null ? _currentDocument.description() : "");

            _downloadSizeLabel.setVisibility(VISIBLE);
        }

        refreshItems();
    }

    public void updateDescriptionsAsync() {
        // Runs updateDescriptions by name after 0.1 seconds; state, data-source, page, auth and
        // size changes all come through here.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateDescriptions", null, 0.1f);
    }

    /**
     * Builds the five themed labels and the logo, adds the labels, then calls setupButtons so the
     * buttons are added after them. In layout-editor mode the application is initialised before
     * the theme is read.
     */
    void initControl(int backgroundColor) {
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }

        PPTheme theme = PPTheme.currentTheme();

        setIssueLabel(theme.labelWithName("Document.TitleLabel", 18, backgroundColor));
        setDateLabel(theme.labelWithName("Document.DateLabel", 14, backgroundColor));

        setTitleLabel(theme.labelWithName("Document.PageTitleLabel", 14, backgroundColor));

        setSummaryLabel(theme.labelWithName("Document.DescriptionLabel", 14, backgroundColor));
        setDownloadSizeLabel(theme.labelWithName("Document.DownloadSizeLabel", 13, backgroundColor));

        _titleLabel.setGravity(Gravity.CENTER);
        _summaryLabel.setMaxLines(4);
        _summaryLabel.setGravity(Gravity.CENTER);
        _downloadSizeLabel.setGravity(Gravity.CENTER);

        setLogo(new ImageView(getContext()));
        _logo.setImageResource(R.drawable.logo);

        addView(_issueLabel);
        addView(_dateLabel);
        addView(_titleLabel);
        addView(_summaryLabel);
        addView(_downloadSizeLabel);

        setupButtons();

        // Records the size at construction, so onLayout refreshes on the first pass where the size
        // differs.
        lastLayoutSize = new Size(getWidth(), getHeight());

    }


}
