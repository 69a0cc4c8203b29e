/*
 * Builds the rows of a price picker list: an optional free-trial row first, then one row per
 * Price, or a single free-to-get row when the service sign is 3. getItemCount, onCreateViewHolder
 * and onBindViewHolder each repeat the same trial test (trial present, trlalcount 0, trlalsum
 * above 0, sign not 3), so the three must stay in step or a holder is cast to the wrong type.
 * onCreateViewHolder sets the hasTrialItem and hasFreeItem flags, and onBindViewHolder reads them
 * to map a row position to an index in prices. A click reports the chosen row through
 * OnPriceSelectListener, records checkedPosition and rebinds every row so only that row keeps the
 * checked colours.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.bean.Price;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.modules.me.bean.Trial;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Every position gets its own view type, so a holder is created per position, and the holder made
 * for position 0 sets the trial or free flag. The Context passed in supplies all drawables and
 * colours for the checked and unchecked looks.
 */
public class PriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Paid options in display order. With a trial row in front, row n shows prices.get(n - 1):
     * with three prices, rows 1, 2 and 3 show indexes 0, 1 and 2.
     */
    private List<Price> prices;
    private Context context;
    /**
     * Its sign picks the layouts. Sign 0 uses the month layout for paid rows, any other value uses
     * the free layout, and sign 3 reduces the list to one free row.
     */
    private Service service;
    /**
     * May be null. It adds a row only when trlalcount is 0 and trlalsum is above 0.
     */
    private Trial trial = null;

    /**
     * Price of the last clicked paid row; a click on the trial row sets it back to null.
     */
    private Price checkedPrice = null;
    /**
     * Set true when the holder for position 0 is created under the trial test. Nothing in this
     * class sets it back to false, and while it is true every paid row's index into prices is
     * shifted down by one.
     */
    private boolean hasTrialItem = false;
    /**
     * Set true when the single sign-3 free row is created; while it is true the paid-row branches
     * skip binding entirely.
     */
    private boolean hasFreeItem = false;
    /**
     * Row drawn with the checked colours. Because it starts at 0, the first row (the trial row
     * when there is one) looks selected before any click.
     */
    private int checkedPosition = 0;
    /**
     * Scratch slot shared by all binds and clicks. Each bind overwrites it, so click handlers
     * recompute it from their own position before reporting it.
     */
    private Price selectedPrice;

    /**
     * Must be set before any row is clicked, because every click handler calls it without a null
     * check.
     */
    private OnPriceSelectListener listener;

    /**
     * Keeps references to the list and beans as given, so later changes to prices show up at the
     * next bind.
     */
    public PriceAdapter(Context context, List<Price> prices, Service service, Trial trial) {
        this.context = context;
        this.prices = prices;
        this.service = service;
        this.trial = trial;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnPriceSelectListener(OnPriceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because getItemViewType returns the position, viewType 0 here means row 0. Under the
        // trial test that row gets the month layout and becomes the trial row; every other row
        // gets the month layout for sign 0 and the free layout otherwise.
        RecyclerView.ViewHolder viewHolder = null;
        try {
            // Same trial test as in getItemCount and onBindViewHolder. For example, trlalcount 0,
            // trlalsum 7 and sign 0 give a month-layout trial row followed by month-layout paid
            // rows.
            if (trial != null && trial.getTrlalcount() == 0 && trial.getTrlalsum() > 0 && service.getSign() != 3) {
                if (viewType == 0) {
                    View v = View.inflate(parent.getContext(),AppResources.LayoutRes.item_price_mouth, null);
                    // Records that paid rows start at position 1, which onBindViewHolder needs in
                    // order to subtract one from the position.
                    hasTrialItem = true;
                    viewHolder = new MonthPriceViewHolder(v);
                } else {
                    if (service.getSign()==0) {
                        View v = View.inflate(parent.getContext(),AppResources.LayoutRes.item_price_mouth, null);
                        viewHolder = new MonthPriceViewHolder(v);
                    } else {
                        View v = View.inflate(parent.getContext(),AppResources.LayoutRes.item_service_price_free, null);
                        viewHolder = new FreePriceViewHolder(v);
                    }
                }
            } else {
                // Sign 3 without a trial row: getItemCount returns 1, so this free-layout row is
                // the only one ever created.
                if (service.getSign()==3&&viewType==0){
                    View v = View.inflate(parent.getContext(),AppResources.LayoutRes.item_service_price_free, null);
                    // Makes onBindViewHolder skip every paid-row binding.
                    hasFreeItem = true;
                    viewHolder = new FreePriceViewHolder(v);
                }else{
                    if (service.getSign() == 0) {
                        View v = View.inflate(parent.getContext(),AppResources.LayoutRes.item_price_mouth, null);
                        viewHolder = new MonthPriceViewHolder(v);
                    } else {
                        View v = View.inflate(parent.getContext(),AppResources.LayoutRes.item_service_price_free, null);
                        viewHolder = new FreePriceViewHolder(v);
                    }
                }
            }
            return viewHolder;
        } catch (Exception e) {
            // If inflation or a getter throws, the stack trace is printed and the holder returned
            // is null.
            e.printStackTrace();
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            // Formats with two decimals and at least one integer digit: 12.5 becomes 12.50 and 0.5
            // becomes 0.50.
            DecimalFormat df = new DecimalFormat("#0.00");
            // Same trial test as in onCreateViewHolder, so each cast below matches the layout
            // inflated for this position.
            if (trial != null && trial.getTrlalcount() == 0 && trial.getTrlalsum() > 0 && service.getSign() != 3) {
                // The trial row shows a fixed label in the price view and trlalsum in dateView.
                if (position == 0) {
                    final MonthPriceViewHolder monthPriceViewHolder = (MonthPriceViewHolder) holder;
                    int price = trial.getTrlalsum();
                    monthPriceViewHolder.priceView.setText("免费体验");
                    monthPriceViewHolder.dateView.setText(price + "");
                    // checkedPosition starts at 0, so on first display this trial row is the
                    // checked one.
                    if (checkedPosition == position) {
                        monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_checked));
                        monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                        monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                        monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                    } else {
                        monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_unchecked));
                        monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                        monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                        monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                    }
                    // A click reports the trial with no price and rebinds all rows.
                    monthPriceViewHolder.monthLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The trial is reported as (null, trial) so the listener can tell a
                            // trial pick from a paid one.
                            listener.onPriceSelected(null, trial);
                            // Colours this row at once. The notifyDataSetChanged below then
                            // rebinds all rows, which resets the previously checked row to the
                            // unchecked look.
                            monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_checked));
                            monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                            monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                            monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                            // A trial pick clears any earlier paid choice.
                            checkedPrice = null;
                            checkedPosition = position;
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    // With sign 0, paid rows use the month layout, showing months, price and
                    // highlight.
                    if (service.getSign() == 0) {
                        final MonthPriceViewHolder monthPriceViewHolder = (MonthPriceViewHolder) holder;
                        // Binds only when there is no sign-3 free row; otherwise the row is left
                        // as inflated.
                        if (!hasFreeItem) {
                            // The trial row occupies position 0, so position 2, for example, shows
                            // prices.get(1).
                            if (hasTrialItem) {
                                selectedPrice = prices.get(position - 1);
                            } else {
                                selectedPrice = prices.get(position);
                            }
                            // The unit is shown as a month count next to the fixed month label.
                            monthPriceViewHolder.dateView.setText(selectedPrice.getUnit() + "");
                            monthPriceViewHolder.dateTypeView.setText("个月");

                            // A price of 30, for example, becomes ￥30.00. The span below covers
                            // only the first character, the currency sign.
                            String temp = "￥" + df.format(selectedPrice.getPrice());
                            SpannableString s = new SpannableString(temp);
                            // TextAppearanceSpan takes its size in pixels, so the sign is drawn at
                            // 30px while the digits keep the view's own text size.
                            s.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, 30, null, null), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            monthPriceViewHolder.priceView.setText(s);

                            // The checked look is the same whether or not a trial row is present.
                            if (checkedPosition == position) {
                                if (!hasTrialItem) {
                                    monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_checked));
                                    monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                } else {
                                    monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_checked));
                                    monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                }
                            } else {
                                monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_unchecked));
                                monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                                monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                                monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                            }
                            // The click re-reads the price for its own captured position, because
                            // by the time of the click selectedPrice may hold the price of
                            // whichever row was bound last.
                            monthPriceViewHolder.monthLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!hasFreeItem) {
                                        if (hasTrialItem) {
                                            selectedPrice = prices.get(position - 1);
                                        } else {
                                            selectedPrice = prices.get(position);
                                        }
                                    }
                                    // Paid rows are reported as (price, null).
                                    listener.onPriceSelected(selectedPrice, null);
                                    monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_checked));
                                    monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    // checkedPrice and checkedPosition are updated before
                                    // notifyDataSetChanged so that the rebind draws only this row
                                    // as checked.
                                    checkedPrice = selectedPrice;
                                    checkedPosition = position;
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        // Any sign other than 0 (3 never reaches this branch): paid rows use the
                        // free layout, where priceView alone carries the price, the highlight and
                        // the click.
                        final FreePriceViewHolder freePriceViewHolder = (FreePriceViewHolder) holder;
                        if (!hasFreeItem) {
                            if (hasTrialItem) {
                                selectedPrice = prices.get(position - 1);

                            } else selectedPrice = prices.get(position);
                            // Formatted like the month rows, so 8, for example, becomes ￥8.00.
                            String temp = "￥" + df.format(selectedPrice.getPrice());
                            SpannableString s = new SpannableString(temp);
                            // 设置前面￥符号的字体大小
                            s.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, 30, null, null), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            freePriceViewHolder.priceView.setText(s);
                            // Checked rows get the price_free background and the checked text
                            // colour; the others get price_foverer_unchecked and the light green
                            // colour.
                            if (checkedPosition == position) {
                                if (!hasTrialItem) {
                                    freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_free));
                                    freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                } else {
                                    freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_free));
                                    freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                }
                            } else {
                                freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_foverer_unchecked));
                                freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                            }
                            // Same flow as the month-row click: recompute the price from the
                            // captured position, report it, mark the row checked and rebind.
                            freePriceViewHolder.priceView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!hasFreeItem) {
                                        if (hasTrialItem) {
                                            selectedPrice = prices.get(position - 1);
                                        } else {
                                            selectedPrice = prices.get(position);
                                        }
                                    }
                                    listener.onPriceSelected(selectedPrice, null);
                                    freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_free));
                                    freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    checkedPrice = selectedPrice;
                                    checkedPosition = position;
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }

            } else {
                // Sign 3, which never passes the trial test: the only row is a fixed-text free row
                // that is always drawn checked.
                if (service.getSign()==3 && position==0){
                    final FreePriceViewHolder freePriceViewHolder = (FreePriceViewHolder) holder;
                    freePriceViewHolder.priceView.setText("免费获取");
                    freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_free));
                    freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                    // Reports (null, null) and leaves checkedPosition unchanged with no rebind,
                    // since there is no other row to reset.
                    freePriceViewHolder.priceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onPriceSelected(null, null);
                            freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_free));
                            freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                        }
                    });
                }else {

                    // Without a trial row, sign 0 paid rows are bound the same way as in the trial
                    // branch.
                    if (service.getSign() == 0) {
                        final MonthPriceViewHolder monthPriceViewHolder = (MonthPriceViewHolder) holder;
                        if (!hasFreeItem) {
                            // Without a trial row, position n shows prices.get(n). hasTrialItem is
                            // still read, though, and shifts the index if a trial-row holder was
                            // created earlier.
                            if (hasTrialItem) {
                                selectedPrice = prices.get(position - 1);
                            } else {
                                selectedPrice = prices.get(position);
                            }
                            monthPriceViewHolder.dateView.setText(selectedPrice.getUnit() + "");
                            monthPriceViewHolder.dateTypeView.setText("个月");

                            String temp = "￥" + df.format(selectedPrice.getPrice());
                            SpannableString s = new SpannableString(temp);
                            s.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, 30, null, null), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            monthPriceViewHolder.priceView.setText(s);

                            // Position 0 starts out checked, so here the first paid price is
                            // highlighted on first display.
                            if (checkedPosition == position) {
                                if (!hasTrialItem) {
                                    monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_checked));
                                    monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                } else {
                                    monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_checked));
                                    monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                }
                            } else {
                                monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_unchecked));
                                monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                                monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                                monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                            }
                            // The click recomputes the price for its captured position, reports
                            // (price, null), stores the choice and rebinds every row.
                            monthPriceViewHolder.monthLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!hasFreeItem) {
                                        if (hasTrialItem) {
                                            selectedPrice = prices.get(position - 1);
                                        } else {
                                            selectedPrice = prices.get(position);
                                        }
                                    }
                                    listener.onPriceSelected(selectedPrice, null);
                                    monthPriceViewHolder.monthLayout.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_mouth_checked));
                                    monthPriceViewHolder.dateView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    monthPriceViewHolder.dateTypeView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    checkedPrice = selectedPrice;
                                    checkedPosition = position;
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        // Any sign other than 0 and 3 without a trial row: each paid price gets
                        // the free layout.
                        final FreePriceViewHolder freePriceViewHolder = (FreePriceViewHolder) holder;
                        if (!hasFreeItem) {
                            if (hasTrialItem)
                                selectedPrice = prices.get(position - 1);
                            else
                                selectedPrice = prices.get(position);
                            // The same two-decimal format, with the currency sign enlarged by the
                            // span below.
                            String temp = "￥" + df.format(selectedPrice.getPrice());
                            SpannableString s = new SpannableString(temp);
                            s.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, 30, null, null), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            freePriceViewHolder.priceView.setText(s);
                            if (checkedPosition == position) {
                                if (!hasTrialItem) {
                                    freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_free));
                                    freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                } else {
                                    freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_free));
                                    freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                }
                            } else {
                                freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_foverer_unchecked));
                                freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                            }
                            // The same click flow as the month rows, with the highlight applied to
                            // priceView only.
                            freePriceViewHolder.priceView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!hasFreeItem) {
                                        if (hasTrialItem) {
                                            selectedPrice = prices.get(position - 1);
                                        } else {
                                            selectedPrice = prices.get(position);
                                        }
                                    }
                                    listener.onPriceSelected(selectedPrice, null);
                                    freePriceViewHolder.priceView.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.price_free));
                                    freePriceViewHolder.priceView.setTextColor(context.getResources().getColor(AppResources.ColorRes.word_price_checked));
                                    checkedPrice = selectedPrice;
                                    checkedPosition = position;
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failed cast or an index out of range, is printed, and the
            // row keeps whatever was set before the exception.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Stays 0 if a getter throws: a null service or a null prices list, for example, yields an
        // empty list.
        int count =0;
        try {
            // Sign 3 gives exactly one row, however many prices there are.
            if (service.getSign() == 3) {
                count = 1;
            }else if (trial != null && trial.getTrlalcount() == 0 && trial.getTrlalsum() > 0 && service.getSign() != 3) {
                // The trial row plus every price, so three prices give four rows.
                count = prices.size() + 1;
            } else {
                count = prices.size();
            }
        return count;
        } catch (Exception e) {
            e.printStackTrace();
        }
    return count;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so viewType in onCreateViewHolder equals the row index and a
        // holder is only reused for the same position.
        return position;
    }

    /**
     * Holder for the month layout. It looks up its views once so that binds can set the text, the
     * colours and the click on monthLayout.
     */
    static class MonthPriceViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;
        private TextView dateTypeView;
        private TextView priceView;
        private ViewGroup monthLayout;

        public MonthPriceViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(AppResources.IdRes.price_date_view);
            dateTypeView = (TextView) itemView.findViewById(AppResources.IdRes.price_data_type_view);
            priceView = (TextView) itemView.findViewById(AppResources.IdRes.price_tv);
            monthLayout = (ViewGroup) itemView.findViewById(AppResources.IdRes.price_mouth_view);
        }
    }

    /**
     * Holder for the free layout, where a single TextView shows either the price or the free label
     * and also takes the clicks.
     */
    static class FreePriceViewHolder extends RecyclerView.ViewHolder {
        private TextView priceView;

        public FreePriceViewHolder(View itemView) {
            super(itemView);
            priceView = (TextView) itemView.findViewById(AppResources.IdRes.free_price_view);
        }
    }

    /**
     * Receives (price, null) for a paid row, (null, trial) for the trial row and (null, null) for
     * the sign-3 free row.
     */
    public interface OnPriceSelectListener {
        public void onPriceSelected(Price price, Trial trial);
    }
}
