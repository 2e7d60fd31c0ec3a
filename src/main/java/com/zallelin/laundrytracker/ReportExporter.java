/*
 * Builds a spreadsheet report of laundry transactions between two dates and hands it to a share
 * chooser. exportReport creates the workbook file in the external cache directory. It writes a
 * date-range summary with addTotalSummary, then one block per transaction with
 * addTransactionSummaryRows. Each helper takes the next free row and returns the row where the
 * following block should start. The three cell formats built once in the constructor are shared by
 * every block, and after the workbook is written and closed, sendReportEmail attaches the file and
 * opens the chooser.
 */
package com.zallelin.laundrytracker;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.Orientation;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ReportExporter {
    /**
     * Used for string resources, settings lookups, database-formatted values and starting the
     * chooser activity.
     */
    Context context;
    /**
     * Kept as a field so exportReport can dismiss it on the no-cache path and in its finally
     * block.
     */
    ProgressDialog progressDialog;
    /**
     * Title cells are bold and left aligned, header cells bold and centred, body cells plain; all
     * three get thin black borders.
     */
    WritableCellFormat titleStyle;
    WritableCellFormat headerStyle;
    WritableCellFormat cellStyle;

    ReportExporter(Context context) {
        this.context = context;
        // Styles are built in this order, so a WriteException leaves the failing style and any
        // after it null.
        try {
            headerStyle = createBasicStyle(true);
            titleStyle = createStyle(true, false, Alignment.LEFT);
            cellStyle = createBasicStyle(false);
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one transaction block starting at row. Column 0 gets the timestamp title, columns 1–3
     * a given/received/pending header with values beneath, and columns 1–4 an item header plus one
     * row per item. It returns two rows past the last item row, leaving a gap before the next
     * block. Example: starting at 7 with two items, the totals go at 7–8, the item header at 10
     * and the items at 11–12, and the method returns 15.
     */
    private int addTransactionSummaryRows(WritableSheet sheet, int row, int transactionId) {
        Cursor cursor;
        AppUtils.Logger.debug("transId = " + transactionId);
        cursor = App.getDatabase().queryTransaction(transactionId);
        // With no transaction cursor nothing is written, but the layout still advances by two
        // rows.
        if (cursor == null) {
            return row + 2;
        }
        try {
            // The stored timestamp is parsed with the database's date format and re-rendered in
            // the app's date-time format for display.
            String timeStampStr = cursor.getString(cursor.getColumnIndex("timestamp"));
            Date timeStamp = TransactionDatabase.dateFormat.parse(timeStampStr);
            timeStampStr = AppUtils.getDateTimeFormat().format(timeStamp);
            sheet.addCell(new Label(0, row, timeStampStr, titleStyle));
            // Each pair's first value is placed under the given header and its second under the
            // received header, and pending is first minus second. Example: 5 given worth 50.0 and
            // 3 received worth 30.0 give a pending cell built from 2 and 20.0.
            Pair<Double, Double> amounts = App.getDatabase().getAmountTotals(transactionId);
            Pair<Integer, Integer> counts = App.getDatabase().getCountTotals(transactionId);
            String[] amounts_str = new String[3];
            String currency = Settings.getCurrencySymbol(context);

            amounts_str[0] = String.format("%s (%s)", String.valueOf(counts.first), AppUtils.formatCurrency(context, amounts.first, true));
            amounts_str[1] = String.format("%s (%s)", String.valueOf(counts.second), AppUtils.formatCurrency(context, amounts.second, true));
            amounts_str[2] = String.format("%s (%s)",
                    String.valueOf(counts.first.intValue() - counts.second.intValue()),
                    AppUtils.formatCurrency(context, (amounts.first - amounts.second), true)
            );

            sheet.addCell(new Label(1, row, context.getString(R.string.hdr_given_count), headerStyle));
            sheet.addCell(new Label(2, row, context.getString(R.string.hdr_received_count), headerStyle));
            sheet.addCell(new Label(3, row, context.getString(R.string.hdr_pending_count), headerStyle));
            sheet.addCell(new Label(1, row + 1, amounts_str[0], cellStyle));
            sheet.addCell(new Label(2, row + 1, amounts_str[1], cellStyle));
            sheet.addCell(new Label(3, row + 1, amounts_str[2], cellStyle));
            // Leaves one blank row before the item table. The transaction cursor is closed here
            // because the variable is reused for the items query, and the finally block closes
            // only whichever cursor it holds last.
            row += 3;
            cursor.close();

            sheet.addCell(new Label(1, row, context.getString(R.string.hdr_cloth_item_name), headerStyle));
            // The rate header carries the currency symbol taken from the settings.
            sheet.addCell(new Label(2, row, context.getString(R.string.hdr_rate) + " (" + currency + ")", headerStyle));
            sheet.addCell(new Label(3, row, context.getString(R.string.hdr_given_count), headerStyle));
            sheet.addCell(new Label(4, row, context.getString(R.string.hdr_received_count), headerStyle));
            row++;

            cursor = App.getDatabase().queryTransactionItems(transactionId);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String clothItem = cursor.getString(cursor.getColumnIndex("name"));
                    double rate = cursor.getDouble(cursor.getColumnIndex("rate"));
                    String count_str = cursor.getString(cursor.getColumnIndex("count"));
                    int count = 0; // Some records might have an empty value
                    // An empty string would make Integer.parseInt throw NumberFormatException, so
                    // it is kept as 0 instead.
                    if (!count_str.equals("")) {
                        count = Integer.parseInt(count_str);
                    }
                    String rcvdCount_str = cursor.getString(cursor.getColumnIndex("rcvd_count"));
                    int rcvdCount = 0;
                    // Same empty-string handling as the given count.
                    if (!rcvdCount_str.equals("")) {
                        rcvdCount = Integer.parseInt(rcvdCount_str);
                    }

                    sheet.addCell(new Label(1, row, clothItem, cellStyle));
                    sheet.addCell(new Label(2, row, AppUtils.formatCurrency(context, rate, false), cellStyle));
                    sheet.addCell(new Label(3, row, Integer.toString(count), cellStyle));
                    sheet.addCell(new Label(4, row, Integer.toString(rcvdCount), cellStyle));
                    row++;
                } while (cursor.moveToNext());
            }
        } catch (ParseException | WriteException e1) {
            e1.printStackTrace();
        } finally {
            // If an exception stops the method before the items query, the variable still holds
            // the transaction cursor, and that cursor is closed here.
            if (cursor == null) {
                AppUtils.Logger.info("cursor is null");
            } else {
                cursor.close();
            }
        }
        return row + 2;
    }


    /**
     * Writes the duration block, with start and end dates at row and row+1, then the overall
     * given/received/pending summary two rows below. Totals are summed over every item row in the
     * date range, with each amount computed as count times rate. Returns the row just past the
     * summary values: starting at 0 it fills rows 0–1 and 3–4 and returns 5.
     */
    private int addTotalSummary(WritableSheet sheet, int row, Date fromDate, Date toDate) {
        AppUtils.Logger.traceEnter();
        int current_row = row;
        Cursor cursor = App.getDatabase().queryTransactionItemsBetweenDates(fromDate, toDate);
        try {
            sheet.addCell(new Label(0, current_row, context.getString(R.string.duration), titleStyle));
            sheet.addCell(new Label(1, current_row, context.getString(R.string.start_date), headerStyle));
            sheet.addCell(new Label(2, current_row, context.getString(R.string.end_date), headerStyle));
            sheet.addCell(new Label(1, current_row + 1, AppUtils.getDateFormat().format(fromDate), cellStyle));
            sheet.addCell(new Label(2, current_row + 1, AppUtils.getDateFormat().format(toDate), cellStyle));
            current_row += 3;
            double amount = 0.0;
            double rcvdAmt = 0.0;
            int count = 0;
            int rcvdCount = 0;
            // A null or empty cursor leaves every total at zero, so the summary still shows zero
            // counts and amounts.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int cnt = cursor.getInt(cursor.getColumnIndex("count"));
                        count += cnt;
                        double rate = cursor.getDouble(cursor.getColumnIndex("rate"));
                        // Example: an item with count 4, rcvd_count 1 and rate 12.5 adds 4 and
                        // 50.0 to the given totals, and 1 and 12.5 to the received totals.
                        amount += (cnt * rate);
                        cnt = cursor.getInt(cursor.getColumnIndex("rcvd_count"));
                        rcvdCount += cnt;
                        rcvdAmt += (cnt * rate);
                    } while (cursor.moveToNext());
                }
            }

            sheet.addCell(new Label(0, current_row, context.getString(R.string.summary), titleStyle));
            sheet.addCell(new Label(1, current_row, context.getString(R.string.hdr_given_count), headerStyle));
            sheet.addCell(new Label(2, current_row, context.getString(R.string.hdr_received_count), headerStyle));
            sheet.addCell(new Label(3, current_row, context.getString(R.string.hdr_pending_count), headerStyle));
            sheet.addCell(new Label(1, current_row + 1, String.format("%s (%s)", String.valueOf(count), AppUtils.formatCurrency(context, amount, true)), cellStyle));
            sheet.addCell(new Label(2, current_row + 1, String.format("%s (%s)", String.valueOf(rcvdCount), AppUtils.formatCurrency(context, rcvdAmt, true)), cellStyle));
            sheet.addCell(new Label(3, current_row + 1, String.format("%s (%s)",
                    String.valueOf(count - rcvdCount),
                    AppUtils.formatCurrency(context, (amount - rcvdAmt), true)
            ), cellStyle));
            current_row += 2;
        } catch (WriteException e) {
            e.printStackTrace();
        } finally {
            if (cursor == null) {
                AppUtils.Logger.info("cursor is null");
            } else {
                cursor.close();
            }
        }
        return current_row;
    }


    /**
     * Produces a bold or plain style with centre alignment and no text wrapping.
     */
    private WritableCellFormat createBasicStyle(boolean bold) throws WriteException {
        return createStyle(bold, false, Alignment.CENTRE);
    }

    /**
     * Builds a 10-point black Arial format, vertically centred, with thin black borders on all
     * sides. The horizontal alignment argument is applied only when bold is true, so plain styles
     * keep the library's default horizontal alignment.
     */
    private WritableCellFormat createStyle(boolean bold, boolean wrap_text, Alignment alignment) throws WriteException {
        WritableFont font;
        if (bold) {
            font = new WritableFont(WritableFont.createFont("Arial"), 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
        } else {
            font = new WritableFont(WritableFont.createFont("Arial"), 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
        }

        WritableCellFormat style = new WritableCellFormat(font);
        if(bold) {
            style.setAlignment(alignment);
        }
        if (wrap_text) {
            style.setWrap(true);
        }
        style.setVerticalAlignment(VerticalAlignment.CENTRE);
        style.setOrientation(Orientation.HORIZONTAL);
        style.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);

        return style;
    }

    /**
     * Wraps the recipient and cc in single-element arrays and turns each path into a file URI in
     * EXTRA_STREAM. It then opens a chooser titled with the export string instead of starting a
     * mail app directly. The passed-in context starts the activity, while the chooser title comes
     * from the field context.
     */
    private void sendReportEmail(Context context, String recipient, String cc, String subject,
                                 String text, List<String> documentList) {
        // ACTION_SEND_MULTIPLE is used so the attachments go as a list, even though exportReport
        // passes a single file.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        ArrayList<Uri> uris = new ArrayList<>();
        Iterator<String> iterator = documentList.iterator();
        while (iterator.hasNext()) {
            String file = iterator.next();
            File fileIn = new File(file);
            Uri u = Uri.fromFile(fileIn);
            uris.add(u);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, this.context.getString(R.string.export_report)));
    }

    /**
     * Writes the whole report within this call, then opens the chooser. It returns without opening
     * the chooser when there is no external cache directory or when creating or writing the
     * workbook throws IOException.
     */
    public void exportReport(final Date startDate, final Date endDate) {
        AppUtils.Logger.traceEnter();
        progressDialog = AppUtils.showProgressDialog(context);
        Cursor cursor = null;
        File externalCacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available, so the export
        // stops here with a toast.
        if (externalCacheDir == null) {
            AppUtils.Logger.error("Could not find cache path");
            progressDialog.dismiss();
            Toast.makeText(context,
                    context.getResources().getString(R.string.unable_to_open_cache),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        // The file name is fixed, so each export replaces the previous report file.
        String fileName = externalCacheDir.getAbsolutePath() + "/" + context.getString(R.string.export_file_name) + ".xls";
        File reportFile = new File(fileName);
        // Deleting first makes the workbook start from a fresh file; a false result, such as when
        // no earlier file exists, is only logged.
        boolean deleted = reportFile.delete();
        if (!deleted) {
            AppUtils.Logger.info("Could not delete the old file :" + fileName);
        }

        WorkbookSettings wkbkSettings = new WorkbookSettings();
        // The workbook locale is fixed and does not follow the device locale.
        wkbkSettings.setLocale(new Locale("en", "EN"));

        try {
            WritableWorkbook wkbk = Workbook.createWorkbook(reportFile, wkbkSettings);
            WritableSheet sheet = wkbk.createSheet(context.getString(R.string.export_sheet_name), 0);
            int row;
			/* Adjust the view of the first six columns */
            for (row = 0; row < 6; row++) {
                CellView colview = sheet.getColumnView(row);
                colview.setAutosize(true);
                sheet.setColumnView(row, colview);
            }

            row = 0;
            // The +2 leaves blank rows after the summary; for example, the summary returns 5, so
            // transaction blocks begin at row 7.
            row = addTotalSummary(sheet, row, startDate, endDate) + 2;

            cursor = App.getDatabase().queryTransactionsBetweenDates(startDate, endDate);
            // Each transaction block starts at the row returned by the previous one, so blocks
            // stack downward in cursor order.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int transaction_id = cursor.getInt(cursor.getColumnIndex("_id"));
                    row = addTransactionSummaryRows(sheet, row, transaction_id);
                } while (cursor.moveToNext());
            }
            // write() must come before close(). A close failure is only printed, and the export
            // still goes on to the chooser.
            wkbk.write();

            try {
                wkbk.close();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No report was written, so there is nothing to send.
            return;
        } finally {
            // Runs on both the success path and the IOException return, so the cursor is closed
            // and the dialog dismissed either way.
            if (cursor != null) {
                cursor.close();
            }

            progressDialog.dismiss();
        }
        List<String> fileList = new ArrayList<>();
        fileList.add(fileName);
        // Recipient and cc are passed as empty strings.
        sendReportEmail(context, "",
                "",
                context.getResources().getString(R.string.app_name) + ": " +
                        context.getResources().getString(R.string.email_subject),
                context.getResources().getString(R.string.email_text),
                fileList
        );
    }
}
