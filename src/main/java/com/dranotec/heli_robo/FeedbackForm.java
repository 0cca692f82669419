/*
 * A paged feedback form built from the dat/feedback asset, whose back_btn, next_btn and
 * progress_text children are found by name. The page count is read from the progress text, and
 * each Back or Next press changes page and slides the contents. Back is hidden on page 1 and Next
 * on the last page.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Menu;
import com.dranotec.engine.Text;

public final class FeedbackForm extends DialogScreen {
	private DrawableObject contents;
	private DrawableObject nextButton;
	private DrawableObject backButton;
	private int page;
	private int pageCount;
	private Text progressText;
	
	public FeedbackForm() {
		super("feedback_form");
		
		contents = DrawableObject.create("contents");
		contents.inheritFrom(Asset.get("dat/feedback"));
		addChild(contents);
		
		backButton = contents.getChildByName("back_btn");
		nextButton = contents.getChildByName("next_btn");
		progressText = (Text) contents.getChildByName("progress_text");
		
		page = 1;
		// Parses the text after "/", e.g. "1/4" gives 4; text with no "/" makes indexOf return -1,
		// so the whole string is parsed and throws NumberFormatException unless it is a number.
		pageCount = Integer.parseInt(progressText.getText().substring(progressText.getText().indexOf("/") + 1));
		
		backButton.addChild(Menu.create());
		backButton.addChild(new PressableButton());
		nextButton.addChild(Menu.create());
		nextButton.addChild(new PressableButton());
		backButton.isInvisible = true;
	}
	
	private void showPage() {
		// Contents move to x = 1920 × (page − 1) over 1 s, e.g. page 3 goes to 3840.
		contents.location.moveTo(1920 * (page - 1), 0, 0, 1, EaseType.HERMITE);
		if (page == 1)
			backButton.isInvisible = true;
		else
			backButton.isInvisible = false;
		if (page == pageCount)
			nextButton.isInvisible = true;
		else
			nextButton.isInvisible = false;
	}

	@Override
	public void handleEvent(final Event event) {
		if (event.type == EventType.GUI) {
			if (event.source == backButton && event.name.equals("press")) {
				if (page > 1) {
					page--;
					showPage();
				}
				event.consume();
			} else
				if (event.source == nextButton && event.name.equals("press")) {
					if (page < pageCount) {
						page++;
						showPage();
					}
				}
		}
		if (!event.isConsumed())
			super.handleEvent(event);
	}
}
