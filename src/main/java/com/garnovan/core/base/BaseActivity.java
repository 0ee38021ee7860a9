package com.garnovan.core.base;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.garnovan.core.utils.ClassUtil;

import java.lang.reflect.ParameterizedType;

/**
 * Base of the app's activities: VM is the view model named by the subclass's type arguments, SV
 * the view binding of the layout given to setContentView.
 */
public abstract class BaseActivity<VM extends AndroidViewModel, SV> extends AppCompatActivity {
    protected VM viewModel;
    protected SV bindingView;

    /**
     * Called once the layout is inflated and bound, from setContentView.
     */
    protected abstract void initView();

    @Override
    public void setContentView(int layoutResID) {
        View root = getLayoutInflater().inflate(layoutResID, null);
        super.setContentView(root);
        bindingView = bind(root);
        Class<VM> viewModelClass = ClassUtil.getViewModel(this);
        if (viewModelClass != null) {
            viewModel = new ViewModelProvider(this,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(viewModelClass);
        }
        initView();
    }

    /**
     * Binds the inflated root with the static bind(View) of SV, the second type argument.
     */
    @SuppressWarnings("unchecked")
    private SV bind(View root) {
        try {
            Class<?> bindingClass = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[1];
            return (SV) bindingClass.getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No view binding for " + getClass().getName(), e);
        }
    }

    public void setToolBarVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        if (visible) actionBar.show();
        else actionBar.hide();
    }
}
