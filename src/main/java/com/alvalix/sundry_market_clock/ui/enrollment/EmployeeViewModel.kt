/*
 * Holds one employee for the enrollment screens, fetched over the network. The first read of
 * employee builds employeeData lazily, which starts loadEmployee. When the reply arrives, its data
 * is posted for observers. A failed request is only logged, so employee then has no value.
 */
package com.alvalix.sundry_market_clock.ui.enrollment

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.alvalix.sundry_market_clock.data.model.api.Employee
import com.alvalix.sundry_market_clock.data.model.api.response.EmployeeResponse

class EmployeeViewModel : ViewModel(){
    /**
     * Lazy creation ties the fetch to the first read. Later reads return the same LiveData without
     * sending another request.
     */
    private val employeeData : MutableLiveData<Employee> by lazy {
        MutableLiveData<Employee>().also {
            loadEmployee()
        }
    }

    val employee : LiveData<Employee> get() = employeeData

    /**
     * The staff code fills the {staffCode} placeholder in the URL. The employee found is posted
     * to employeeData, for observers of employee.
     */
    private fun loadEmployee() {

        AndroidNetworking.get("http://203.0.113.10/api/employees/{staffCode}")
            .addPathParameter("staffCode","SUN000&")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsObject(EmployeeResponse::class.java, object : ParsedRequestListener<EmployeeResponse>{
                override fun onResponse(response: EmployeeResponse) {
                    // postValue can be called from any thread. If several posts arrive before
                    // delivery, observers see only the latest value.
                    employeeData.postValue(response.data)
                    Log.d("Network Error ",response.data.toString())
                }

                override fun onError(anError: ANError?) {
                    Log.d("Network Error ",anError?.errorBody.toString())
                    Log.d("Network Error ",anError?.errorDetail.toString())
                }

            })
    }
}
